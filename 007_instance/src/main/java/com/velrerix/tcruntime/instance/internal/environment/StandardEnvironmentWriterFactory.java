/*
 * Chooses the environment writer by the operating system the tool is running on, and passes the
 * shared output stream to the writer it creates.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import java.io.File;

import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;

/**
 * Writes bin/setenv.sh, or bin/setenv.bat on Windows.
 */
public final class StandardEnvironmentWriterFactory implements EnvironmentWriterFactory {

    private final IndentingPrintStream out;

    public StandardEnvironmentWriterFactory(IndentingPrintStream out) {
        this.out = out;
    }

    @Override
    public EnvironmentWriter createEnvironmentWriter(File instanceDirectory, String arch) {
        // The arch argument plays no part in the choice. Every OS family other than Windows gets
        // the shell writer.
        return OsFamily.current() == OsFamily.WINDOWS ? new BatEnvironmentWriter(instanceDirectory, out)
                : new ShEnvironmentWriter(instanceDirectory, out);
    }
}
