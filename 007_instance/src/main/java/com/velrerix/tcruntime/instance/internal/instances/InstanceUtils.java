/*
 * Marks a directory as a runtime instance with an empty marker file named .tc-runtime-instance,
 * and detects that marker later.
 */
package com.velrerix.tcruntime.instance.internal.instances;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;

import java.io.File;
import java.io.IOException;

public final class InstanceUtils {

    private static final String INSTANCE_IDENTIFIER = ".tc-runtime-instance";

    private InstanceUtils() {
    }

    public static void createInstanceIdentifier(File root) {
        File instanceIdentifier = getInstanceIdentifier(root);
        // Creating the marker is idempotent: an existing marker is left untouched, and a write
        // failure is rethrown unchecked.
        if (!instanceIdentifier.exists()) {
            try {
                FileUtils.writeFile("", instanceIdentifier, false);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean isInstance(File root) {
        File instanceIdentifier = getInstanceIdentifier(root);
        // A directory with the marker's name does not count; only a regular file marks an
        // instance.
        return instanceIdentifier.exists() && instanceIdentifier.isFile();
    }

    private static File getInstanceIdentifier(File root) {
        return new File(root, INSTANCE_IDENTIFIER);
    }
}
