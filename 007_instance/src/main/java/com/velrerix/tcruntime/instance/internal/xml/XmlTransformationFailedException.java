/*
 * A checked failure of applying an XML fragment, carrying a message only.
 */
package com.velrerix.tcruntime.instance.internal.xml;

public final class XmlTransformationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public XmlTransformationFailedException(String message) {
        super(message);
    }
}
