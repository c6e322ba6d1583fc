package com.velrerix.tcruntime.instance.internal;

/**
 * A command failed while it ran.
 */
public class CommandExecutionFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CommandExecutionFailedException(String message) {
        super(message);
    }
}
