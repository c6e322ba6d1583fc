/*
 * Builds a Versions set from the subdirectories of a root whose names contain "tomcat-", keyed by
 * the text after it.
 */
package com.velrerix.tcruntime.instance.internal.versions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for creating immutable versions instances.
 * 
 */

public final class StandardVersionsFactory implements VersionsFactory {

    public Versions create(File root) {
        return new Versions(resolveVersions(root));
    }

    private static Map<String, File> resolveVersions(File directory) {

        Map<String, File> versions = new HashMap<String, File>();

        // listFiles gives null for a non-directory or an I/O error, which yields an empty set.
        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    int index = file.getName().indexOf("tomcat-");
                    if (index > -1) {
                        // For "tomcat-9.0.1" the key is "9.0.1"; a duplicate key keeps the
                        // directory listed last.
                        versions.put(file.getName().substring(index + "tomcat-".length()), file);
                    }
                }
            }
        }

        return versions;
    }

}
