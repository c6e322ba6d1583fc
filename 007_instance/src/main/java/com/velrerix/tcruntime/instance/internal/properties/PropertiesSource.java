package com.velrerix.tcruntime.instance.internal.properties;

/**
 * Where property values come from: the given properties (a later one overriding an earlier one),
 * and, in interactive mode, the user.
 */
public interface PropertiesSource {

    /**
     * The value of the property: the given one, else (interactive) the user's answer, or the
     * default value when the user answers nothing or is not asked. {@code null} when there is none.
     */
    String getProperty(String name, String defaultValue) throws PropertyPlaceholderResolutionFailedException;
}
