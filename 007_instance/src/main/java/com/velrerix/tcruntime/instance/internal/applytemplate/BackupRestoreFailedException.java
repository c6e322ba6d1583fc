/*
 * Checked exception for a backup, clean-up or restore of instance files that could not be
 * completed.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

public final class BackupRestoreFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackupRestoreFailedException(String message) {
        super(message);
    }
}
