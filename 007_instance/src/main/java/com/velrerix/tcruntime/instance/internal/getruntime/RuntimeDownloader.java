package com.velrerix.tcruntime.instance.internal.getruntime;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class RuntimeDownloader {

    private static final String RUNTIME_PATTERN = "(.*pivotal-tc-runtime-)([A-Z0-9.]*)-([A-Z0-9.]*)(.*\\.zip)";
    private Pattern pattern = Pattern.compile(RUNTIME_PATTERN);

    public abstract List<String> getAvailableRuntimes() throws Exception;
    
    public abstract File getRuntimeFromVersionString(final String version, final String tcsMajorMinor, final File targetDir) throws RuntimeNotFoundException; 
    
    public abstract File getRuntime(final String name, final File targetDir);

    /**
     * Determine if the given name represents a runtime zip file
     */
    protected boolean isValidRuntime(final String name) {
        Matcher m = pattern.matcher(name);
        return m.matches();
    }

    /**
     * Strip the path components and returns just the filename
     */
    protected String getBaseName(final String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Return the runtime version of the zip, or null if the name does not match
     */
    protected String getRuntimeVersion(String name) {
        // Determine runtime version
        Matcher m = pattern.matcher(name);

        if (m.matches()) {
            return m.group(3) + ":" + m.group(2);
        }
        return null;
    }
}
