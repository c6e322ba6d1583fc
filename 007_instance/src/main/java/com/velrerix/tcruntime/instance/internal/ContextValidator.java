package com.velrerix.tcruntime.instance.internal;

/**
 * Checks the values of a command's context before it runs.
 */
public interface ContextValidator<T> {

    void validate(T context) throws ValidationException;
}
