package com.velrerix.tcruntime.instance.internal.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;

public final class PropertiesUtils {

    private PropertiesUtils() {
    }

    public static Properties loadProperties(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /** Loads a template's properties file with its placeholders qualified by the template's name. */
    public static Properties loadProperties(File file, PropertyPlaceholderOriginApplier originApplier, String templateName)
            throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(originApplier.applyOriginToPlaceholders(FileUtils.readFile(file), templateName)));
        return properties;
    }

    /**
     * Reads the {@code NAME=value} lines of an environment script (setenv.sh, or setenv.bat whose
     * keys keep their {@code set}); values are kept as written, quotes included.
     */
    public static Properties readProperties(File file) throws IOException {
        Properties properties = new Properties();
        for (String line : FileUtils.readFileAsList(file)) {
            String trimmed = line.trim();
            int equals = trimmed.indexOf('=');
            if (equals > 0 && !trimmed.startsWith("#") && !trimmed.toLowerCase().startsWith("rem ")) {
                properties.setProperty(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
            }
        }
        return properties;
    }

    /** The properties every template may use: {@code runtime.directory}. */
    public static Properties getDefaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("runtime.directory", DirectoryUtils.getRuntimeDirectory().getAbsolutePath());
        return properties;
    }

    /** The default properties, and the architecture and name of the instance's JVM. */
    public static Properties getDefaultProperties(String arch, String vmName) {
        Properties properties = getDefaultProperties();
        properties.setProperty("jvm.arch", arch);
        properties.setProperty("jvm.name", vmName);
        return properties;
    }
}
