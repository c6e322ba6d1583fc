package com.velrerix.tcruntime.instance.internal;

import java.io.File;

/**
 * Carries out a command with its validated context.
 */
public interface CommandExecutor<T> {

    /**
     * @return the directory of the instance the command was used with, or {@code null}
     */
    File execute(T context) throws CommandExecutionFailedException;
}
