/*
 * Backs up instance files into a folder named by timestamp under a backup directory, and puts them
 * back or removes them after a failed change. backupFiles records each path once, either in
 * backedUp when a copy was made or in absent when no file was there. cleanUpFiles deletes only
 * paths in absent that now exist, and revertToBackupFiles copies each backedUp file back. These
 * two sets are the state the calls share, so backupFiles has to run before the others can act.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;

/**
 * Keeps the backups in {@code <instance>/<backup directory>/<yyyyMMddHHmmss>/}, under the files'
 * paths.
 */
public final class StandardBackupRestoreProcessor implements BackupRestoreProcessor {

    private final File instance;
    private final File backupDirectory;
    private final Set<String> backedUp = new HashSet<String>();
    private final Set<String> absent = new HashSet<String>();

    public StandardBackupRestoreProcessor(File instance, String backupDirectory, Date date) {
        this.instance = instance;
        // The timestamp goes down to the second, so two processors for one instance built within
        // the same second share a folder.
        this.backupDirectory = new File(new File(instance, backupDirectory), new SimpleDateFormat("yyyyMMddHHmmss").format(date));
    }

    @Override
    public void backupFiles(Set<String> relativePaths) throws BackupRestoreFailedException {
        for (String path : relativePaths) {
            // A path that is already recorded is skipped, so its first backup is never overwritten
            // by a later, changed copy.
            if (backedUp.contains(path) || absent.contains(path)) {
                continue;
            }
            File file = new File(instance, path);
            // Anything that is not a regular file, a directory included, is recorded as absent.
            if (file.isFile()) {
                try {
                    FileUtils.copy(file, new File(backupDirectory, path));
                    backedUp.add(path);
                } catch (IOException e) {
                    throw new BackupRestoreFailedException(String.format("Unable to back up '%s': %s", path, e.getMessage()));
                }
            } else {
                absent.add(path);
            }
        }
    }

    @Override
    public void cleanUpFiles(Set<String> relativePaths) throws BackupRestoreFailedException {
        for (String path : relativePaths) {
            File file = new File(instance, path);
            // Files that existed before the change are left alone. A new file that cannot be
            // deleted stops the loop, and later paths are not handled.
            if (absent.contains(path) && file.exists() && !file.delete()) {
                throw new BackupRestoreFailedException(String.format("Unable to delete '%s'", file.getAbsolutePath()));
            }
        }
    }

    @Override
    public void revertToBackupFiles() throws BackupRestoreFailedException {
        for (String path : backedUp) {
            try {
                FileUtils.copy(new File(backupDirectory, path), new File(instance, path));
            } catch (IOException e) {
                throw new BackupRestoreFailedException(String.format("Unable to restore '%s': %s", path, e.getMessage()));
            }
        }
    }
}
