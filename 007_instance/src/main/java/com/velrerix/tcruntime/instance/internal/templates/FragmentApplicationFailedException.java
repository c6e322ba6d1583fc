/*
 * Wraps a fragment failure and reuses the cause's message, so the cause must not be null.
 */
package com.velrerix.tcruntime.instance.internal.templates;

public final class FragmentApplicationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public FragmentApplicationFailedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
