package com.velrerix.tcruntime.instance.internal;

/**
 * A command-line value is not valid.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
