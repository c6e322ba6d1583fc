package com.velrerix.tcruntime.instance.internal.util;

import java.io.File;

/**
 * Leaves permissions as they are, where the system has no chmod.
 */
final class NoOpFilePermissionsChanger implements FilePermissionsChanger {

    @Override
    public void setPermissions(File root) {
    }
}
