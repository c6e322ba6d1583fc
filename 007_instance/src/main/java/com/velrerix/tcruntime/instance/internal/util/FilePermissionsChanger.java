package com.velrerix.tcruntime.instance.internal.util;

import java.io.File;

/**
 * Sets the permissions of a file or of a whole directory tree.
 */
public interface FilePermissionsChanger {

    void setPermissions(File root);
}
