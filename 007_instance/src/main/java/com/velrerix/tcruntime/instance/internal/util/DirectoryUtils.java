/*
 * Resolves the runtime, templates and default instance directories once, when the class loads,
 * from the system properties "runtime.directory" and "default.instance.directory". The templates
 * directory is the "templates" child of the runtime directory. A missing property makes
 * getProperty throw during static initialization, so both properties must be set before the class
 * is first used.
 */
package com.velrerix.tcruntime.instance.internal.util;

import java.io.File;

public final class DirectoryUtils {

    private static final File RUNTIME_DIRECTORY = new File(getProperty("runtime.directory"));
    private static final File TEMPLATES_DIRECTORY = new File(RUNTIME_DIRECTORY, "templates");

    private static final File DEFAULT_INSTANCE_DIRECTORY = new File(getProperty("default.instance.directory"));

    private DirectoryUtils() {}

    public static File getRuntimeDirectory() {
        return RUNTIME_DIRECTORY;
    }

    public static File getTemplatesDirectory() {
        return TEMPLATES_DIRECTORY;
    }

    public static File getDefaultInstanceDirectory() {
        return DEFAULT_INSTANCE_DIRECTORY;
    }

    private static String getProperty(String key) {
        String value = System.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException(String.format("Property '%s' must be set", key));
        }
        return value;
    }
}
