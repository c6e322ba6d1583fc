/*
 * Applies Unix permission modes to a file tree by running the chmod command once for each path.
 * The mode depends on whether the path is a directory, a file whose name matches the executable
 * pattern, or any other file. setPermissions changes one path and then recurses into a directory's
 * children, so a parent is always changed before its contents. If running chmod throws, the output
 * captured so far is echoed and the walk goes on.
 */
package com.velrerix.tcruntime.instance.internal.util;

import com.velrerix.tcruntime.instance.internal.process.LineCollectingOutputWriter;
import com.velrerix.tcruntime.instance.internal.process.StandardProcessRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class ChmodFilePermissionsChanger implements FilePermissionsChanger {
    private final String directoryPermissions;
    private final String filePermissions;
    private final String executableFilePermissions;
    private final String executableFilePattern;

    ChmodFilePermissionsChanger(String directoryPermissions, String filePermissions, String executableFilePermissions, String executableFilePattern) {
        this.directoryPermissions = directoryPermissions;
        this.filePermissions = filePermissions;
        this.executableFilePermissions = executableFilePermissions;
        this.executableFilePattern = executableFilePattern;
    }

    public void setPermissions(File root) {
        boolean isDirectory = root.isDirectory();
        String permissions;
        if (isDirectory) {
            permissions = this.directoryPermissions;
        } else if (root.getName().matches(this.executableFilePattern)) {
            permissions = this.executableFilePermissions;
        } else {
            permissions = this.filePermissions;
        }

        LineCollectingOutputWriter standardOutWriter = new LineCollectingOutputWriter();
        LineCollectingOutputWriter standardErrorWriter = new LineCollectingOutputWriter();
        try {
            // The mode string goes to chmod unchanged, for example "chmod 700 /abs/path".
            new StandardProcessRunner(standardOutWriter, standardErrorWriter).run(new String[] { "chmod", permissions, root.getAbsolutePath() });
        } catch (IOException e) {
            write(standardOutWriter.getLines(), standardErrorWriter.getLines());
        } catch (InterruptedException e) {
            write(standardOutWriter.getLines(), standardErrorWriter.getLines());
        }
        File[] files = root.listFiles();
        // listFiles is called for files too but returns null for them, and isDirectory was read
        // before chmod ran, so recursion happens only for paths that were directories at the
        // start.
        if (isDirectory && files != null) {
            for (File file : files) {
                setPermissions(file);
            }
        }
    }

    /**
     * Stdout lines are written before stderr lines, so the two streams are not interleaved in
     * their original order.
     */
    private void write(List<String> standardOut, List<String> standardError) {
        for (String line : standardOut) {
            System.out.println(line);
        }
        for (String line : standardError) {
            System.err.println(line);
        }
    }
}
