/*
 * Scans a text for placeholders and substitutes the value the resolver gives each one. Unresolved
 * ones are kept as written, and resolved names can be recorded in used.
 */
package com.velrerix.tcruntime.instance.internal.properties;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces each {@code ${name}} or {@code ${name:default}} placeholder by the value the resolver
 * gives; a placeholder without a value is left as it is.
 */
public final class StandardPropertyPlaceholderReplacer implements PropertyPlaceholderReplacer {

    /**
     * Group 1 is the name, with no } or :. Group 2 is the optional default including its colon,
     * and it ends at the first }, so nested placeholders are not supported.
     */
    static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}:]+)(:[^}]*)?\\}");

    @Override
    public String replacePropertyPlaceholders(String text, PropertyPlaceholderResolver resolver, PropertiesSource propertiesSource,
            Properties used) throws PropertyPlaceholderResolutionFailedException {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // The resolver gets the name and default joined again, for example http.port:8080.
            String placeholder = matcher.group(1) + (matcher.group(2) == null ? "" : matcher.group(2));
            String value = resolver.resolve(placeholder, propertiesSource);
            if (value != null && used != null) {
                // Recorded under the bare name, without the default part.
                used.setProperty(matcher.group(1), value);
            }
            // An unresolved placeholder stays in the text exactly as written. quoteReplacement
            // stops a $ or backslash in a value from being read as a group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
