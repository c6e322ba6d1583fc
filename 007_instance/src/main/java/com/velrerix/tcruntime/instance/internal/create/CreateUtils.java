package com.velrerix.tcruntime.instance.internal.create;

import java.io.File;

import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;

final class CreateUtils {

    private CreateUtils() {
    }

    /** The instance's directory: its name in the instance directory given, or in the default one. */
    static File getDirectoryForInstance(AbstractCreateContext context) {
        File parent = context.hasInstanceDirectory() ? context.getInstanceDirectory() : DirectoryUtils.getDefaultInstanceDirectory();
        return new File(parent, context.getInstanceName());
    }
}
