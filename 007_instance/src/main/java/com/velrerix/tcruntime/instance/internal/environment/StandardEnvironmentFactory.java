/*
 * Merges numbered properties into ordered, duplicate-free lists of values and builds an
 * Environment from them. For each properties object in turn, createEnvironment groups the keys by
 * prefix and sorts them by number. It then appends their values to one list per prefix that is
 * shared across the whole list of properties. The five known prefixes are then pulled out by take,
 * and whatever prefixes remain are handed on as extra variables.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velrerix.tcruntime.instance.internal.templates.VmProperties;

/**
 * Builds the environment from numbered properties, {@code <prefix>.<n>=value}: class.path,
 * agent.path, java.agent, java.library.path, java.opt, and any other prefix as a variable of its
 * own. Each properties adds its values in the order of their numbers; a value already there is not
 * added again. JAVA_HOME is the JVM's.
 */
public final class StandardEnvironmentFactory implements EnvironmentFactory {

    /**
     * The greedy prefix backs off to the last dot that is followed by a positive number with no
     * leading zero. For example, java.opt.12 gives java.opt and 12, while java.opt.0 and
     * java.opt.01 do not match and are ignored.
     */
    private static final Pattern NUMBERED = Pattern.compile("(.+)\\.([1-9][0-9]*)");

    @Override
    public Environment createEnvironment(VmProperties vmProperties, List<Properties> propertiesList) {
        Map<String, List<String>> lists = new LinkedHashMap<String, List<String>>();
        for (Properties properties : propertiesList) {
            // A TreeMap keyed by Integer sorts the numbers numerically, so .10 comes after .2.
            // Prefixes are sorted alphabetically, which fixes the order in which a new prefix
            // enters lists.
            Map<String, Map<Integer, String>> numbered = new TreeMap<String, Map<Integer, String>>();
            for (String key : properties.stringPropertyNames()) {
                Matcher matcher = NUMBERED.matcher(key);
                if (matcher.matches()) {
                    numbered.computeIfAbsent(matcher.group(1), prefix -> new TreeMap<Integer, String>())
                            .put(Integer.valueOf(matcher.group(2)), properties.getProperty(key));
                }
            }
            for (Map.Entry<String, Map<Integer, String>> entry : numbered.entrySet()) {
                // lists keeps prefixes in the order they were first seen, so a later properties
                // object appends after the values of earlier ones.
                List<String> values = lists.computeIfAbsent(entry.getKey(), prefix -> new ArrayList<String>());
                for (String value : entry.getValue().values()) {
                    // The check runs against every value already added for this prefix, from this
                    // or earlier properties. For example, java.opt.1=-Xmx1g in two properties
                    // objects yields a single entry.
                    if (!values.contains(value)) {
                        values.add(value);
                    }
                }
            }
        }
        // Removing the known prefixes leaves only the other prefixes in lists, and each of those
        // becomes a variable of its own.
        List<String> classPath = take(lists, "class.path");
        List<String> agentPaths = take(lists, "agent.path");
        List<String> javaAgents = take(lists, "java.agent");
        List<String> libraryPath = take(lists, "java.library.path");
        List<String> javaOpts = take(lists, "java.opt");
        return new Environment(vmProperties.getJavaHome(), classPath, agentPaths, javaAgents, libraryPath, javaOpts, lists);
    }

    /**
     * Removes and returns the prefix's list, or a new empty list when no properties used the
     * prefix, so Environment never receives null for these.
     */
    private static List<String> take(Map<String, List<String>> lists, String prefix) {
        List<String> values = lists.remove(prefix);
        return values == null ? new ArrayList<String>() : values;
    }
}
