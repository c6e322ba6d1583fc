package com.velrerix.tcruntime.instance.internal.templates;

import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.xml.XmlPrettyPrinter;
import com.velrerix.tcruntime.instance.internal.xml.XmlTransformationFailedException;
import com.velrerix.tcruntime.instance.internal.xml.XmlTransformer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A {@code XmlFragmentApplicator} can apply XML fragments to XML files, using XML pretty printing to format the
 * resulting XML contents.
 * <p>
 * A {@code XmlFragmentApplicator} delegates the actual application of XML fragments to an {@link XmlTransformer}.
 */
public final class XmlFragmentApplicator implements FragmentApplicator {

    /**
     * Only fragments whose target path ends with this suffix are handled here, matched
     * case-sensitively.
     */
    private static final String XML_FILE_SUFFIX = ".xml";
    /**
     * Number of spaces per nesting level in the written XML.
     */
    private static final int INDENT_SIZE = 4;

    private final IndentingPrintStream out;
    private final XmlTransformer xmlTransformer;

    // Created lazily on first use and then reused.
    private volatile DocumentBuilder documentBuilder;

    public XmlFragmentApplicator(final IndentingPrintStream out, final XmlTransformer xmlTransformer) {
        this.out = out;
        this.xmlTransformer = xmlTransformer;
    }

    @Override
    public void applyFragment(final Fragment xmlFragment, final String templateName, final File outputDirectory,
            final PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier)
            throws FragmentApplicationFailedException {
        // Progress goes to the supplied stream before any file is touched, so a failure message
        // follows the name of the fragment that caused it.
        out.println(String.format("Applying fragment '%s' to '%s'", xmlFragment.getFragment().getName(),
                xmlFragment.getTargetPath()));

        final File targetFile = new File(outputDirectory, xmlFragment.getTargetPath());
        Document target;
        // A missing target file is started as an empty document, letting a fragment create a new
        // XML file instead of failing.
        if (targetFile.exists()) {
            target = parseXml(targetFile);
        } else {
            target = getDocumentBuilder().newDocument();
        }
        applyFragment(xmlFragment.getFragment(), target, templateName, propertyPlaceholderOriginApplier);

        // The whole document is rewritten after every fragment, so the next fragment applied to
        // the same file reads this result.
        writeFormattedXml(target, targetFile);
    }

    private void writeFormattedXml(final Document target, final File outputFile)
            throws FragmentApplicationFailedException {
        String content = null;
        try {
            content = new XmlPrettyPrinter(INDENT_SIZE).prettyPrint(target);
        } catch (final UnsupportedEncodingException e) {
            throw new FragmentApplicationFailedException(e);
        }

        try {
            // The false argument is passed through to FileUtils.writeFile unchanged; what it
            // selects is defined there.
            FileUtils.writeFile(content, outputFile, false);
        } catch (final IOException e) {
            throw new FragmentApplicationFailedException(e);
        }
    }

    private void applyFragment(final File fragmentFile, final Document target, final String templateName,
            final PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier)
            throws FragmentApplicationFailedException {
        try {
            String fragmentString = FileUtils.readFile(fragmentFile);

            // add the template origin property placeholder to the XML, so that whenever we evaluate a property,
            // we'll know the module from which it came
            fragmentString = addOriginToProperties(fragmentString, templateName, propertyPlaceholderOriginApplier);

            final Document fragment = parseXml(fragmentString);
            xmlTransformer.applyFragment(fragment, target);
        } catch (final XmlTransformationFailedException e) {
            throw new FragmentApplicationFailedException(e);
        } catch (final IOException ioe) {
            throw new FragmentApplicationFailedException(ioe);
        }
    }

    private Document parseXml(final File xmlFile) throws FragmentApplicationFailedException {
        try {
            return getDocumentBuilder().parse(xmlFile);
        } catch (final SAXException e) {
            throw new FragmentApplicationFailedException(e);
        } catch (final IOException e) {
            throw new FragmentApplicationFailedException(e);
        }
    }

    private Document parseXml(final String xml) throws FragmentApplicationFailedException {
        try {
            // Fragments are parsed from memory because their text has been rewritten and no longer
            // matches the file on disk.
            return getDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (final SAXException e) {
            throw new FragmentApplicationFailedException(e);
        } catch (final IOException e) {
            throw new FragmentApplicationFailedException(e);
        }
    }

    /**
     * A DocumentBuilder is not thread-safe for concurrent parses, yet one instance is shared and
     * reused here; callers parse one document at a time.
     */
    private DocumentBuilder getDocumentBuilder() throws FragmentApplicationFailedException {
        DocumentBuilder localBuilder = documentBuilder;
        if (localBuilder == null) {
            // Obtain a document factory ...
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // .. configuring it to be non-aware of namespaces and to not validate ...
            documentBuilderFactory.setNamespaceAware(false);
            documentBuilderFactory.setValidating(false);
            // ... and obtain a document builder from the factory.
            try {
                localBuilder = documentBuilderFactory.newDocumentBuilder();
            } catch (final ParserConfigurationException e) {
                throw new FragmentApplicationFailedException(e);
            }
        }
        documentBuilder = localBuilder;
        return localBuilder;
    }

    /**
     * Transforms {@code data} by adding a "origin" property placeholder to any property placeholders contained
     * therein.
     *
     * @param data the string containing any property placeholders to transform
     * @return a string containing any property placeholders from {@code data} but with an origin property fragment
     *         indicating the template of origin for the text
     */
    private String addOriginToProperties(final String data, final String origin,
            final PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier) {
        return propertyPlaceholderOriginApplier.applyOriginToPlaceholders(data, origin);
    }

    @Override
    public boolean canApply(final Fragment fragment) {
        return fragment.getTargetPath().endsWith(XML_FILE_SUFFIX);
    }

}
