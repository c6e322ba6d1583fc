/*
 * Chooses how created files get their permissions: a no-op changer on Windows, and otherwise a
 * chmod-based changer that grants access only to the owner.
 */
package com.velrerix.tcruntime.instance.internal.util;

public final class StandardFilePermissionsChangerFactory implements FilePermissionsChangerFactory {
    private static final String DIRECTORY_PERMISSIONS = "700";
    private static final String FILE_PERMISSIONS = "600";
    private static final String EXECUTABLE_FILE_PERMISSIONS = "700";
    /**
     * Names ending in ".sh" get 700 so that the owner can run them, other files get 600, and
     * directories get 700 so they can be entered.
     */
    private static final String EXECUTABLE_FILE_PATTERN = "^.*\\.sh$";

    public FilePermissionsChanger create() {
        if (OsFamily.current() == OsFamily.WINDOWS) {
            return new NoOpFilePermissionsChanger();
        }
        return new ChmodFilePermissionsChanger(DIRECTORY_PERMISSIONS, FILE_PERMISSIONS, EXECUTABLE_FILE_PERMISSIONS, EXECUTABLE_FILE_PATTERN);
    }
}
