/*
 * Checked exception that wraps another failure and takes that failure's message as its own.
 */
package com.velrerix.tcruntime.instance.internal.environment;

public final class EnvironmentApplicationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public EnvironmentApplicationFailedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
