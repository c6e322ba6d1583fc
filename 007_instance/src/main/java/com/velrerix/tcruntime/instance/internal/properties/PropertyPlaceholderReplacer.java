package com.velrerix.tcruntime.instance.internal.properties;

import java.util.Properties;

/**
 * Replaces the {@code ${...}} placeholders of a text with their values.
 */
public interface PropertyPlaceholderReplacer {

    /**
     * @param used when not {@code null}, receives each property name with the value it was given
     */
    String replacePropertyPlaceholders(String text, PropertyPlaceholderResolver resolver, PropertiesSource propertiesSource,
            Properties used) throws PropertyPlaceholderResolutionFailedException;
}
