/*
 * Prefixes placeholder names in a text with an origin. It reuses the replacer's pattern, so both
 * agree on what counts as a placeholder and where its default starts.
 */
package com.velrerix.tcruntime.instance.internal.properties;

import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Qualifies each placeholder with the template's name, unless it names a default property or is
 * already qualified with that name.
 */
public final class StandardPropertyPlaceholderOriginApplierFactory implements PropertyPlaceholderOriginApplierFactory {

    @Override
    public PropertyPlaceholderOriginApplier createPropertyPlaceholderOriginApplier(Properties defaultProperties) {
        return (text, origin) -> {
            Matcher matcher = StandardPropertyPlaceholderReplacer.PLACEHOLDER.matcher(text);
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                String name = matcher.group(1);
                // Default property names and names already beginning with origin plus a dot are
                // kept. For example, origin bio turns ${http.port:8080} into
                // ${bio.http.port:8080}, while ${runtime.directory} stays as it is when it is a
                // default property.
                boolean keep = defaultProperties.containsKey(name) || name.startsWith(origin + ".");
                String placeholder = "${" + (keep ? name : origin + "." + name) + (matcher.group(2) == null ? "" : matcher.group(2)) + "}";
                // quoteReplacement makes any $ or backslash in the rebuilt placeholder literal.
                matcher.appendReplacement(result, Matcher.quoteReplacement(placeholder));
            }
            matcher.appendTail(result);
            return result.toString();
        };
    }
}
