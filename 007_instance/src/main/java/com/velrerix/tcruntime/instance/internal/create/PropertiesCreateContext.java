/*
 * Builds a create context from one flat Properties object by reading each setting through a static
 * helper and passing the results, in order, to the superclass constructor. Single-valued settings
 * are read by fixed key. Numbered keys such as template.N are collected and sorted by their
 * numeric suffix. Each property.N value is split at its first '=' into a new Properties. Absent
 * optional keys yield null, false or an empty collection, while an absent instance name raises
 * UsageException.
 */
package com.velrerix.tcruntime.instance.internal.create;

import com.velrerix.tcruntime.instance.internal.UsageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link CreateContext} implementation that is backed by {@link Properties}.
 */
final class PropertiesCreateContext extends AbstractCreateContext {
    private static final char PROPERTY_SEPARATOR = '=';

    /**
     * The instance name may come from either key; "name" is checked first, so it wins when both
     * are set.
     */
    private static final String PROPERTY_INSTANCE_NAME_1 = "name";
    private static final String PROPERTY_INSTANCE_NAME_2 = "instance-name";
    private static final String PROPERTY_FORCE = "force";
    private static final String PROPERTY_INSTANCE_DIRECTORY = "instance-directory";
    private static final String PROPERTY_INTERACTIVE = "interactive";
    private static final String PROPERTY_JAVA_HOME = "java-home";
    private static final String PROPERTY_LAYOUT = "layout";
    private static final String PROPERTY_VERSION = "version";

    /**
     * The suffix must be a positive integer with no leading zero, so keys like "properties-file.0"
     * or "template.01" are not matched and are silently ignored.
     */
    private static final Pattern PROPERTY_PATTERN_PROPERTIES_FILE = Pattern.compile("properties-file\\.([1-9][0-9]*)");
    private static final Pattern PROPERTY_PATTERN_TEMPLATE = Pattern.compile("template\\.([1-9][0-9]*)");
    private static final Pattern PROPERTY_PATTERN_PROPERTY = Pattern.compile("property\\.([1-9][0-9]*)");

    /**
     * Creates a new {@link CreateContext} that is initialised with data from the provided properties.
     * 
     * @param properties
     *            properties to be used to initialise the context
     * @throws UsageException
     *             if reading the properties fails due to API usage
     */
    public PropertiesCreateContext(Properties properties) throws UsageException {
        // Java evaluates these arguments left to right, so a missing instance name throws before
        // any other key is read; a malformed property.N entry throws from getProperties.
        super(getInstanceName(properties), getForce(properties), getInstanceDirectory(properties),
            getInteractive(properties), getJavaHome(properties), getLayout(properties),
            getPropertiesFiles(properties), getProperties(properties), getTemplates(properties), getVersion(properties));
    }

    private static String getInstanceName(Properties properties) throws UsageException {
        List<String> nameProperties = new ArrayList<String>();
        nameProperties.add(PROPERTY_INSTANCE_NAME_1);
        nameProperties.add(PROPERTY_INSTANCE_NAME_2);
        return getRequiredProperty(properties, nameProperties);
    }

    private static boolean getForce(Properties properties) {
        // Boolean.valueOf is true only for "true" in any case; other text such as "yes", or an
        // absent key, gives false.
        return Boolean.valueOf(properties.getProperty(PROPERTY_FORCE, Boolean.toString(false)));
    }

    private static File getInstanceDirectory(Properties properties) {
        return getFileProperty(properties, PROPERTY_INSTANCE_DIRECTORY);
    }

    private static boolean getInteractive(Properties properties) {
        return Boolean.valueOf(properties.getProperty(PROPERTY_INTERACTIVE, Boolean.toString(false)));
    }

    private static File getJavaHome(Properties properties) {
        return getFileProperty(properties, PROPERTY_JAVA_HOME);
    }

    private static String getLayout(Properties properties) {
        return properties.getProperty(PROPERTY_LAYOUT);
    }

    private static List<File> getPropertiesFiles(Properties properties) {
        List<String> propertiesFiles = getMatchingProperties(properties, PROPERTY_PATTERN_PROPERTIES_FILE);

        List<File> files = new ArrayList<File>();
        for (String propertiesFile : propertiesFiles) {
            files.add(new File(propertiesFile));
        }

        return files;
    }

    private static Properties getProperties(Properties properties) throws UsageException {
        List<String> propertyProperties = getMatchingProperties(properties, PROPERTY_PATTERN_PROPERTY);

        Properties configurationProperties = new Properties();

        for (String propertyProperty : propertyProperties) {
            // The first '=' is the split point, so "a=b=c" gives key "a" and value "b=c", and "x="
            // gives key "x" with an empty value.
            int index = propertyProperty.indexOf(PROPERTY_SEPARATOR);
            // An index of -1 means there is no '=', and 0 means the key would be empty; both are
            // rejected.
            if (index <= 0) {
                throw new UsageException("Property '" + propertyProperty
                    + "' does not satisfy the required property format of 'KEY=VALUE'");
            }

            // Entries arrive in ascending suffix order, so if property.1 and property.2 set the
            // same key, the value from property.2 is kept.
            configurationProperties.setProperty(propertyProperty.substring(0, index),
                propertyProperty.substring(index + 1));
        }

        return configurationProperties;
    }

    private static List<String> getTemplates(Properties properties) {
        return getMatchingProperties(properties, PROPERTY_PATTERN_TEMPLATE);
    }

    private static String getVersion(Properties properties) {
        return properties.getProperty(PROPERTY_VERSION);
    }

    private static File getFileProperty(Properties properties, String propertyName) {
        String fileProperty = properties.getProperty(propertyName);

        // An absent key gives null rather than a File, which leaves the setting unset.
        if (fileProperty != null) {
            return new File(fileProperty);
        }

        return null;
    }

    private static String getRequiredProperty(Properties properties, List<String> propertyNames) throws UsageException {
        for (String propertyName : propertyNames) {
            String property = properties.getProperty(propertyName);

            if (property != null) {
                return property;
            }
        }

        // This is reached only when none of the listed names is present; the exception carries no
        // message.
        throw new UsageException();
    }

    private static List<String> getMatchingProperties(Properties properties, Pattern pattern) {
        Set<Object> keySet = properties.keySet();
        Map<Integer, String> orderedProperties = new TreeMap<Integer, String>();

        for (Object keyObject : keySet) {
            // Every key is cast to String, so the map must hold only String keys.
            String key = (String) keyObject;
            Matcher matcher = pattern.matcher(key);

            if (matcher.matches()) {
                // Keying a TreeMap by the parsed integer sorts numerically, so template.2 comes
                // before template.10, and gaps such as 1, 3 are allowed.
                Integer keyInt = Integer.valueOf(matcher.group(1));
                orderedProperties.put(keyInt, properties.getProperty(key));
            }
        }

        // The values are returned in ascending suffix order; when nothing matches, the list is
        // empty.
        return new ArrayList<String>(orderedProperties.values());
    }
}
