/*
 * Holds the parsed modify-version arguments: the instance name, an optional instance directory and
 * an optional version. Null in either optional field means it was not given, and a null version
 * means the pin is removed rather than set.
 */
package com.velrerix.tcruntime.instance.internal.modifyversion;

import java.io.File;

final class ModifyVersionContext {

    private final String instanceName;

    private final File instanceDirectory;

    private final String version;

    ModifyVersionContext(String instanceName, File instanceDirectory, String version) {
        this.instanceName = instanceName;
        this.instanceDirectory = instanceDirectory;
        this.version = version;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public File getInstanceDirectory() {
        return this.instanceDirectory;
    }

    public boolean hasInstanceDirectory() {
        return this.instanceDirectory != null;
    }

    public String getVersion() {
        return this.version;
    }

    public boolean hasVersion() {
        return this.version != null;
    }
}
