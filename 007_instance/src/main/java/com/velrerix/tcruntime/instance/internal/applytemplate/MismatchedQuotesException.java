package com.velrerix.tcruntime.instance.internal.applytemplate;

/**
 * A value of an environment script opens a quote it does not close.
 */
public final class MismatchedQuotesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MismatchedQuotesException(String message) {
        super(message);
    }
}
