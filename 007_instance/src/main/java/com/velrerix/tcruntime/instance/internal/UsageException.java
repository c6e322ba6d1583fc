package com.velrerix.tcruntime.instance.internal;

/**
 * The command line is not used correctly. A {@code null} message means that only the usage is
 * printed.
 */
public class UsageException extends Exception {

    private static final long serialVersionUID = 1L;

    public UsageException() {
        super();
    }

    public UsageException(String message) {
        super(message);
    }
}
