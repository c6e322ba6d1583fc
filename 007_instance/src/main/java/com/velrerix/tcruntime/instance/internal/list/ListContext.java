/*
 * Holds the parsed list arguments: an optional instance directory, where null means none was given
 * and callers fall back to a default, and the verbose flag.
 */
package com.velrerix.tcruntime.instance.internal.list;

import java.io.File;

final class ListContext {

    private final File instanceDirectory;

    private final boolean verbose;

    ListContext(File instanceDirectory, boolean verbose) {
        this.instanceDirectory = instanceDirectory;
        this.verbose = verbose;
    }

    public File getInstanceDirectory() {
        return this.instanceDirectory;
    }

    public boolean hasInstanceDirectory() {
        return this.instanceDirectory != null;
    }

    public boolean isVerbose() {
        return this.verbose;
    }
}
