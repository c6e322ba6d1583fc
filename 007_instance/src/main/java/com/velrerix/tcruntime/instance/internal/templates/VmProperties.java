/*
 * Immutable value pairing a Java home with its architecture and JVM name, built by
 * StandardVmPropertiesFactory through the package-private constructor.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;

/**
 * The JVM an instance runs on: its home, architecture and name.
 */
public final class VmProperties {

    private final File javaHome;
    private final String arch;
    private final String name;

    VmProperties(File javaHome, String arch, String name) {
        this.javaHome = javaHome;
        this.arch = arch;
        this.name = name;
    }

    public File getJavaHome() {
        return javaHome;
    }

    public String getArch() {
        return arch;
    }

    public String getName() {
        return name;
    }
}
