package org.apache.karaf.services.web.internal.command;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.karaf.services.web.WebElement;

/**
 * Small presentation helpers shared by the `web:*-list` commands.
 */
final class Elements {

    /**
     * Static helpers only; never instantiated.
     */
    private Elements() {
    }

    /** The context path for the Context column ("-" when there is none). */
    static String path(WebElement element) {
        return element.getContextPath() == null ? "-" : element.getContextPath();
    }

    /**
     * Null values show as an empty cell rather than the word "null".
     */
    static String text(String value) {
        return value == null ? "" : value;
    }

    /** An empty pattern (the default servlet) shows as two double quotes. */
    static String patterns(List<String> patterns) {
        return patterns.stream()
                .map(pattern -> pattern.isEmpty() ? "\"\"" : pattern)
                .collect(Collectors.joining(", "));
    }

    /**
     * A negative id shows as an empty cell; 0 is still printed.
     */
    static String bundle(WebElement element) {
        return element.getBundleId() < 0 ? "" : Long.toString(element.getBundleId());
    }

    static String service(WebElement element) {
        return element.getServiceId() < 0 ? "" : Long.toString(element.getServiceId());
    }

}
