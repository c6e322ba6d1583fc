package com.velrerix.tcruntime.instance.internal.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Merges a fragment into a target document. The fragment's root names the target's root. Each
 * element under it is looked up among the children of the matching target element: an element
 * whose name starts with {@code add:} is appended as a new element (the prefix dropped); any other
 * element matches the first target child of the same name that has all of its attributes, and
 * is merged into it, or is appended when none matches. A target with no root takes the whole
 * fragment.
 */
public final class StandardXmlTransformer implements XmlTransformer {

    private static final String ADD = "add:";

    @Override
    public void applyFragment(Document fragment, Document target) throws XmlTransformationFailedException {
        Element fragmentRoot = fragment.getDocumentElement();
        Element targetRoot = target.getDocumentElement();
        if (targetRoot == null) {
            target.appendChild(copy(fragmentRoot, target));
            return;
        }
        if (!name(fragmentRoot).equals(targetRoot.getTagName())) {
            throw new XmlTransformationFailedException(String.format("The fragment's root <%s> does not match the target's root <%s>",
                    fragmentRoot.getTagName(), targetRoot.getTagName()));
        }
        merge(fragmentRoot, targetRoot);
    }

    private static void merge(Element fragment, Element target) {
        for (Node node = fragment.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            Element match = element.getTagName().startsWith(ADD) ? null : find(element, target);
            if (match == null) {
                target.appendChild(copy(element, target.getOwnerDocument()));
            } else {
                merge(element, match);
            }
        }
    }

    private static Element find(Element fragment, Element target) {
        for (Node node = target.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(fragment.getTagName())
                    && hasAttributes((Element) node, fragment)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static boolean hasAttributes(Element candidate, Element fragment) {
        NamedNodeMap attributes = fragment.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!attribute.getValue().equals(candidate.getAttribute(attribute.getName()))) {
                return false;
            }
        }
        return true;
    }

    private static String name(Element element) {
        String name = element.getTagName();
        return name.startsWith(ADD) ? name.substring(ADD.length()) : name;
    }

    /** A deep copy for the target document, with the add: prefixes dropped. */
    private static Node copy(Node node, Document document) {
        if (!(node instanceof Element)) {
            return document.importNode(node, true);
        }
        Element source = (Element) node;
        Element copy = document.createElement(name(source));
        NamedNodeMap attributes = source.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            copy.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
            copy.appendChild(copy(child, document));
        }
        return copy;
    }
}
