package com.velrerix.tcruntime.instance.internal.xml;

import org.w3c.dom.Document;

/**
 * Applies an XML fragment to a target document.
 */
public interface XmlTransformer {

    void applyFragment(Document fragment, Document target) throws XmlTransformationFailedException;
}
