/*
 * Wraps any failure of applying templates and reuses the cause's message, so the cause must not be
 * null.
 */
package com.velrerix.tcruntime.instance.internal.templates;

public final class TemplateApplicationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TemplateApplicationFailedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
