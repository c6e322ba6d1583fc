package com.velrerix.tcruntime.instance.internal.properties;

/**
 * Gives the value of a placeholder, {@code name} or {@code name:default}.
 */
public interface PropertyPlaceholderResolver {

    /**
     * @return the value, or {@code null} to leave the placeholder as it is
     * @throws PropertyPlaceholderResolutionFailedException when there is no value and the
     *         placeholder may not be left
     */
    String resolve(String placeholder, PropertiesSource propertiesSource) throws PropertyPlaceholderResolutionFailedException;

    /** Whether placeholders without a value are left as they are rather than refused. */
    void setIgnoreMissingPropertyPlaceholders(boolean ignore);
}
