package com.velrerix.tcruntime.instance.internal.environment;

import java.io.IOException;
import java.util.Set;

/**
 * Writes an instance's environment script.
 */
public interface EnvironmentWriter {

    void writeEnvironment(Environment environment) throws IOException;

    /** The files written, relative to the instance. */
    Set<String> getModifiedFilePaths();
}
