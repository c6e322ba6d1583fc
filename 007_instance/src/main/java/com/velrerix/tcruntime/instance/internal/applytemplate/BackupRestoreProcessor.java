package com.velrerix.tcruntime.instance.internal.applytemplate;

import java.util.Set;

/**
 * Backs up an instance's files before they change, and puts them back after a failure.
 */
public interface BackupRestoreProcessor {

    /** Backs up the files (paths relative to the instance) that exist, and notes those that do not. */
    void backupFiles(Set<String> relativePaths) throws BackupRestoreFailedException;

    /** Deletes those of the files that did not exist before the change. */
    void cleanUpFiles(Set<String> relativePaths) throws BackupRestoreFailedException;

    /** Puts the backed-up files back. */
    void revertToBackupFiles() throws BackupRestoreFailedException;
}
