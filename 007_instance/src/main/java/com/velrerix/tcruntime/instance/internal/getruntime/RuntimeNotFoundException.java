package com.velrerix.tcruntime.instance.internal.getruntime;

/**
 * The runtime asked for is not in the repository, or the repository can not be reached.
 */
public final class RuntimeNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public RuntimeNotFoundException(String message) {
        super(message);
    }
}
