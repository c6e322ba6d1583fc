package com.velrerix.tcruntime.instance.internal.environment;

import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolutionFailedException;
import com.velrerix.tcruntime.instance.internal.templates.Template;

import java.io.IOException;
import java.util.Properties;

/**
 * This interface handles Properties placeholders like ${foo} that would occur in a template. If it finds a placeholder
 * for a named property foo, it will look in the set of Properties for the value to resolve the placeholder.
 */
public interface EnvironmentPropertiesPlaceholderHandler {
    
    /**
     * Locates and replaces any properties place holders in the template.
     * 
     * <p>Locates any place holders for properties and either replaces them with a value from the standard properties or the
     * user provided properties; or prompts the user for the value to use for the property.
     * 
     * <p>All property values used are returned in a new {@link Properties}.
     * 
     * @param template
     *            the {@link Template} to locate and resolve any placeholders
     * @param defaultProperties
     *            The standard properties to check the placeholder name against
     * @param userProvidedProperties
     *            The user provided properties to check the placeholder name against
     * @param propertyPlaceholderOriginApplier
     *            the property place holder applier
     * @param interactive whether or not processing in interactive mode
     * @return The properties that were used to resolve the placeholders
     * @throws PropertyPlaceholderResolutionFailedException
     *             You are running in interactive mode and the prompt fails to read a value
     * @throws IOException If an I/O error occurs
     * @throws IllegalStateException
     *             <ol>
     *               <li>if the place holder does not exist in either the user provided properties or the standard properties
     *               and</li>
     *               <li>You are not running in interactive mode</li>
     *             </ol>
     */
    Properties resolveAndReplacePropertiesPlaceholders(Template template, Properties defaultProperties,
        Properties userProvidedProperties, PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier,
        boolean interactive)
        throws IOException, PropertyPlaceholderResolutionFailedException;
    
}
