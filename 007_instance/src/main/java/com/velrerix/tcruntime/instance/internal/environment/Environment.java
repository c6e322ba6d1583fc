/*
 * Holds what an environment script sets: the Java home, the class path, agent paths, Java agents,
 * library path entries, JVM options, and the other variables, each as a list of words.
 * ShRetrieverEnvironmentFactory builds one from an existing script, and BatEnvironmentWriter
 * writes one out. The lists are stored and returned as given, so a caller's changes to them show
 * through.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What an instance's environment script sets: JAVA_HOME and the JVM's arguments.
 */
public final class Environment {

    private final File javaHome;
    private final List<String> classPathEntries;
    private final List<String> agentPaths;
    private final List<String> javaAgents;
    private final List<String> javaLibraryPathEntries;
    private final List<String> javaOpts;
    private final Map<String, List<String>> otherPropertiesListsMap;

    /**
     * Nothing here checks for null. BatEnvironmentWriter calls getAbsolutePath on the Java home
     * and iterates each list and the map, so it needs all of them to be non-null.
     */
    public Environment(File javaHome, List<String> classPathEntries, List<String> agentPaths, List<String> javaAgents,
            List<String> javaLibraryPathEntries, List<String> javaOpts, Map<String, List<String>> otherPropertiesListsMap) {
        this.javaHome = javaHome;
        this.classPathEntries = classPathEntries;
        this.agentPaths = agentPaths;
        this.javaAgents = javaAgents;
        this.javaLibraryPathEntries = javaLibraryPathEntries;
        this.javaOpts = javaOpts;
        this.otherPropertiesListsMap = otherPropertiesListsMap;
    }

    public File getJavaHome() {
        return javaHome;
    }

    public List<String> getClassPathEntries() {
        return classPathEntries;
    }

    public List<String> getAgentPaths() {
        return agentPaths;
    }

    public List<String> getJavaAgents() {
        return javaAgents;
    }

    public List<String> getJavaLibraryPathEntries() {
        return javaLibraryPathEntries;
    }

    public List<String> getJavaOpts() {
        return javaOpts;
    }

    /** Other variables, by the property prefix that names them (foo.bar gives FOO_BAR). */
    public Map<String, List<String>> getOtherPropertiesListsMap() {
        return otherPropertiesListsMap;
    }
}
