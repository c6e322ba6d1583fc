/*
 * Collects each property name with the value a command used, then prints them once as an indented
 * block under a heading, sorted by name. Values of names containing password, in any letter case,
 * are masked.
 */
package com.velrerix.tcruntime.instance.internal.properties;

import java.util.Map;
import java.util.TreeMap;

import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * Records the property values a command used, and shows them. Values of properties whose name
 * says password are not shown.
 */
public final class StandardUsedPropertyLogger implements PropertyDisplayer {

    private final IndentingPrintStream out;
    /**
     * A TreeMap keeps the names sorted for display, and logging a name again replaces its earlier
     * value.
     */
    private final Map<String, String> used = new TreeMap<String, String>();

    public StandardUsedPropertyLogger(IndentingPrintStream out) {
        this.out = out;
    }

    void log(String name, String value) {
        used.put(name, value);
    }

    @Override
    public void display() {
        if (used.isEmpty()) {
            return;
        }
        out.println("Properties used:");
        out.indent();
        for (Map.Entry<String, String> entry : used.entrySet()) {
            boolean secret = entry.getKey().toLowerCase().contains("password");
            out.println(String.format("%s=%s", entry.getKey(), secret ? "********" : entry.getValue()));
        }
        out.outdent();
    }
}
