package com.velrerix.tcruntime.instance.internal;

/**
 * Builds a command's context from its command-line arguments.
 */
public interface ContextFactory<T> {

    T create(String[] arguments) throws UsageException;
}
