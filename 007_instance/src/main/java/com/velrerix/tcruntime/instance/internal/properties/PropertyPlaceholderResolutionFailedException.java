package com.velrerix.tcruntime.instance.internal.properties;

/**
 * A property placeholder could not be given a value.
 */
public final class PropertyPlaceholderResolutionFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyPlaceholderResolutionFailedException(String message) {
        super(message);
    }
}
