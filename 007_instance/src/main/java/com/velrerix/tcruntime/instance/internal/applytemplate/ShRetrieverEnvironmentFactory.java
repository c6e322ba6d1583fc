/*
 * Rebuilds an Environment from scripts that have already been parsed into Properties.
 * createEnvironment gathers every key that has the configured prefix into one ordered map, then
 * removes the known variables one at a time (JAVA_HOME, AGENT_PATHS, JAVA_AGENTS,
 * JAVA_LIBRARY_PATH, CLASSPATH, JVM_OPTS). Whatever is left becomes the map of other properties.
 * words does the quote-aware splitting that most of these variables go through, while unquote and
 * strip remove surrounding quotes and option prefixes.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.environment.Environment;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentFactory;
import com.velrerix.tcruntime.instance.internal.templates.VmProperties;

/**
 * Reads the environment back from the variables of an existing bin/setenv.sh, as
 * ShEnvironmentWriter writes them.
 */
final class ShRetrieverEnvironmentFactory implements EnvironmentFactory {

    private final String prefix;
    private final String pathSeparator;

    ShRetrieverEnvironmentFactory() {
        // With an empty prefix every key counts as a variable, and path lists are split on colons.
        this("", ":");
    }

    /** @param prefix what starts each variable's key ("set " in a .bat) */
    ShRetrieverEnvironmentFactory(String prefix, String pathSeparator) {
        this.prefix = prefix;
        this.pathSeparator = pathSeparator;
    }

    @Override
    public Environment createEnvironment(VmProperties vmProperties, List<Properties> propertiesList) {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (Properties properties : propertiesList) {
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    // Each key loses its prefix and is trimmed, while its value is kept as is. A
                    // later Properties object overwrites an earlier one that sets the same
                    // variable, and the LinkedHashMap keeps the order in which names were first
                    // seen.
                    variables.put(key.substring(prefix.length()).trim(), properties.getProperty(key));
                }
            }
        }
        // Each known variable is removed as it is read, so only unknown variables reach the loop
        // that builds the other properties.
        String javaHome = variables.remove("JAVA_HOME");
        List<String> agentPaths = strip(words(variables.remove("AGENT_PATHS")), "-agentpath:");
        List<String> javaAgents = strip(words(variables.remove("JAVA_AGENTS")), "-javaagent:");
        List<String> libraryPath = new ArrayList<String>();
        // For the value -Djava.library.path="/a:/b", words drops the quotes and gives
        // -Djava.library.path=/a:/b. strip turns that into /a:/b, and the split gives /a and /b.
        for (String word : strip(words(variables.remove("JAVA_LIBRARY_PATH")), "-Djava.library.path=")) {
            for (String entry : word.split(pathSeparator)) {
                if (!entry.isEmpty()) {
                    libraryPath.add(entry);
                }
            }
        }
        List<String> classPath = new ArrayList<String>();
        // A missing CLASSPATH unquotes to "". Splitting "" gives one empty entry, which is
        // skipped, so the class path ends up as an empty list.
        for (String entry : unquote(variables.remove("CLASSPATH")).split(pathSeparator)) {
            if (!entry.isEmpty()) {
                classPath.add(entry);
            }
        }
        List<String> javaOpts = words(variables.remove("JVM_OPTS"));
        Map<String, List<String>> others = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            // Names are turned back into property form, so MY_OPTS becomes my.opts, the reverse of
            // how the writer names them.
            others.put(variable.getKey().toLowerCase().replace('_', '.'), words(variable.getValue()));
        }
        // Without a JAVA_HOME variable, the Java home of the VM properties is used. Otherwise the
        // value is used with its surrounding quotes removed.
        return new Environment(javaHome == null ? vmProperties.getJavaHome() : new File(unquote(javaHome)), classPath, agentPaths,
                javaAgents, libraryPath, javaOpts, others);
    }

    private static String unquote(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // The value "x" (with its quotes) gives x. A lone quote character is shorter than 2 and is
        // returned unchanged.
        return trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"") ? trimmed.substring(1, trimmed.length() - 1)
                : trimmed;
    }

    /** The space-separated words of a value, quotes ("..." and \"...\") taken out. */
    static List<String> words(String value) {
        List<String> words = new ArrayList<String>();
        // Escaped quotes become plain quotes first, so both kinds switch quoting on and off and
        // neither kind reaches the words.
        String text = unquote(value).replace("\\\"", "\"");
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ' ' && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        // An odd number of quotes leaves quoting switched on at the end. That raises the unchecked
        // MismatchedQuotesException, quoting the original value.
        if (quoted) {
            throw new MismatchedQuotesException(String.format("Mismatched quotes in '%s'", value));
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    private static List<String> strip(List<String> words, String prefix) {
        List<String> stripped = new ArrayList<String>();
        for (String word : words) {
            // Only a leading prefix is removed. Words without it are passed through unchanged.
            stripped.add(word.startsWith(prefix) ? word.substring(prefix.length()) : word);
        }
        return stripped;
    }
}
