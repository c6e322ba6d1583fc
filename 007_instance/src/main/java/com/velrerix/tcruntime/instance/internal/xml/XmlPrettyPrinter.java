/*
 * Turns a DOM document into indented UTF-8 text. Whitespace-only text nodes are first removed from
 * the given document itself, so the transformer lays out every element afresh instead of mixing
 * its indentation with the old one. The caller's document is therefore changed by printing.
 */
package com.velrerix.tcruntime.instance.internal.xml;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Writes a document as indented UTF-8 XML text.
 */
public final class XmlPrettyPrinter {

    /**
     * The number of spaces added for each level of nesting.
     */
    private final int indentSize;

    public XmlPrettyPrinter(int indentSize) {
        this.indentSize = indentSize;
    }

    public String prettyPrint(Document document) throws UnsupportedEncodingException {
        // This runs before the transformer and alters the caller's document: blank text between
        // elements is gone afterwards.
        removeBlankText(document);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // A namespaced output property read by the Apache-based transformer the JDK provides;
            // OutputKeys.INDENT alone does not set how many spaces a level gets.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", String.valueOf(indentSize));
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            // A transformer failure reaches the caller as UnsupportedEncodingException, carrying
            // only the original message.
            throw new UnsupportedEncodingException(e.getMessage());
        }
    }

    /** The layout is redone, so the whitespace between elements goes. */
    private static void removeBlankText(Node node) {
        // The next sibling is read before any removal, because a removed child no longer links to
        // the rest of the list.
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            // CDATA sections are Text too but have a different node type, so they are kept even
            // when blank; non-blank text is recursed into and left as it is.
            if (child instanceof Text && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeBlankText(child);
            }
            child = next;
        }
    }
}
