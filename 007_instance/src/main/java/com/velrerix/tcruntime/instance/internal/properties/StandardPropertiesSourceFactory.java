/*
 * Creates property sources that look a name up in the given properties and in answers already
 * typed. When interactive and nothing is found, a source asks the user on the shared reader. It
 * then falls back to the default and logs each value it gives. Answers go into one Properties
 * owned by the factory, so every source it creates sees them and each name is asked only once.
 */
package com.velrerix.tcruntime.instance.internal.properties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * Makes properties sources that log each value they give, and that ask the user, on the given
 * input (one reader for all of them), for a value that no properties hold.
 */
public final class StandardPropertiesSourceFactory implements PropertiesSourceFactory {

    private final IndentingPrintStream out;
    private final BufferedReader in;
    private final StandardUsedPropertyLogger usedPropertyLogger;
    /** What the user answered, so that each value is asked once. */
    private final Properties answers = new Properties();

    public StandardPropertiesSourceFactory(IndentingPrintStream out, InputStream in, StandardUsedPropertyLogger usedPropertyLogger) {
        this.out = out;
        // One reader serves the factory's whole lifetime, so input buffered after one answer is
        // still there for the next question.
        this.in = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
        this.usedPropertyLogger = usedPropertyLogger;
    }

    @Override
    public PropertiesSource createPropertiesSource(List<Properties> propertiesList) {
        return createPropertiesSource(propertiesList, false);
    }

    @Override
    public PropertiesSource createPropertiesSource(List<Properties> propertiesList, boolean interactive) {
        // The caller's list is copied rather than changed. Answers are added last, so an answer
        // typed for an earlier source overrides the given properties in this one.
        List<Properties> lookup = new ArrayList<Properties>(propertiesList);
        lookup.add(answers);
        return (name, defaultValue) -> {
            String value = null;
            // Every entry is checked and the last non-null value wins, so for defaults, user,
            // answers the user value beats the default. Null entries are skipped.
            for (Properties properties : lookup) {
                if (properties != null && properties.getProperty(name) != null) {
                    value = properties.getProperty(name);
                }
            }
            // The user is asked only when no properties hold the name. When the user types
            // nothing, ask returns the default, and a non-null default is then stored as an answer
            // too.
            if (value == null && interactive) {
                value = ask(name, defaultValue);
                if (value != null) {
                    answers.setProperty(name, value);
                }
            }
            // Non-interactive, or no answer and no default: the value is the default, which may be
            // null.
            if (value == null) {
                value = defaultValue;
            }
            // Null is not logged, and the resolver decides what a missing value means.
            if (value != null) {
                usedPropertyLogger.log(name, value);
            }
            return value;
        };
    }

    private String ask(String name, String defaultValue) throws PropertyPlaceholderResolutionFailedException {
        // For example, http.port with default 8080 prints: Please enter a value for 'http.port'
        // [default: 8080]:
        out.println(String.format("Please enter a value for '%s'%s:", name, defaultValue == null ? "" : " [default: " + defaultValue + "]"));
        try {
            String answer = in.readLine();
            // End of input or a blank line gives the default, and answers are trimmed.
            return answer == null || answer.trim().isEmpty() ? defaultValue : answer.trim();
        } catch (IOException e) {
            // A read failure becomes a resolution failure that names the property.
            throw new PropertyPlaceholderResolutionFailedException(String.format("Unable to read a value for '%s': %s", name, e.getMessage()));
        }
    }
}
