/*
 * Creates the environment writer for an instance directory and an architecture.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import java.io.File;

public interface EnvironmentWriterFactory {

    EnvironmentWriter createEnvironmentWriter(File instanceDirectory, String arch);
}
