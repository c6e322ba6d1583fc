/*
 * Scans the direct children of one directory and keeps those that are directories recognized as
 * instances, keyed by directory name.
 */
package com.velrerix.tcruntime.instance.internal.instances;

import java.io.File;
import java.util.TreeMap;
import java.util.Map;

/**
 * The instances of a directory are its subdirectories that carry the instance marker.
 */
public final class StandardInstancesFactory implements InstancesFactory {

    @Override
    public Instances create(File directory) {
        // A TreeMap keeps the names sorted, so listings come out in alphabetical order.
        Map<String, File> instances = new TreeMap<String, File>();
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // Instances.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && InstanceUtils.isInstance(file)) {
                    instances.put(file.getName(), file);
                }
            }
        }
        return new Instances(instances);
    }
}
