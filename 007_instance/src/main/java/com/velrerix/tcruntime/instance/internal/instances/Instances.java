/*
 * Read-only lookup over a map from instance name to instance directory, which can also produce an
 * instance's control command.
 */
package com.velrerix.tcruntime.instance.internal.instances;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * The instances in a directory, by name.
 */
public final class Instances {

    private final Map<String, File> instances;

    Instances(Map<String, File> instances) {
        this.instances = instances;
    }

    public boolean isValidInstance(String name) {
        return instances.containsKey(name);
    }

    public Set<String> getValidInstances() {
        // Callers get a read-only view of the names that reflects the backing map rather than a
        // copy.
        return Collections.unmodifiableSet(instances.keySet());
    }

    public File getInstanceRoot(String name) {
        return instances.get(name);
    }

    /** The control script of the instance. */
    public ControlCommand getInstanceControlCommand(String name) {
        // The name must be valid (see isValidInstance), otherwise root is null. The command gets
        // the instance's name and the directory that contains the instance.
        File root = instances.get(name);
        return new StandardControlCommand(name, root.getParentFile());
    }
}
