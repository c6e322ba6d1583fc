/*
 * Reports an instance's status by running its control script and collecting what the script prints
 * to standard output, one list entry per line. The script path is fixed at construction from the
 * instance root, the instance name and the current operating system. Each status call starts a
 * separate run of the script.
 */
package com.velrerix.tcruntime.instance.internal.instances;

import com.velrerix.tcruntime.instance.internal.process.LineCollectingOutputWriter;
import com.velrerix.tcruntime.instance.internal.process.OutputWriter;
import com.velrerix.tcruntime.instance.internal.process.StandardProcessRunner;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;

import java.io.File;
import java.io.IOException;
import java.util.List;

final class StandardControlCommand implements ControlCommand {

    private static final String SCRIPT_NAME = "tcruntime-ctl";

    private static final String UNIX_SUFFIX = ".sh";

    private static final String WINDOWS_SUFFIX = ".bat";

    private static final String STATUS = "status";

    private static final String VERBOSE_STATUS = "verbose-status";

    private final File script;

    StandardControlCommand(String name, File instanceRoot) {
        // For root /srv/runtime and name web on a non-Windows system this gives
        // /srv/runtime/web/bin/tcruntime-ctl.sh; on Windows the suffix is .bat.
        this.script = new File(new File(new File(instanceRoot, name), "bin"), SCRIPT_NAME
                + (OsFamily.current() == OsFamily.WINDOWS ? WINDOWS_SUFFIX : UNIX_SUFFIX));
    }

    public List<String> status() {
        LineCollectingOutputWriter standardOutWriter = new LineCollectingOutputWriter();
        try {
            // Only standard output is collected, since no writer is given for the error stream; IO
            // and interruption failures are rethrown unchecked.
            new StandardProcessRunner(new OutputWriter[] { standardOutWriter }, new OutputWriter[0]).run(new String[] {
                this.script.getAbsolutePath(), STATUS });
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return standardOutWriter.getLines();
    }

    public List<String> verboseStatus() {
        LineCollectingOutputWriter standardOutWriter = new LineCollectingOutputWriter();
        try {
            new StandardProcessRunner(new OutputWriter[] { standardOutWriter }, new OutputWriter[0]).run(new String[] {
                this.script.getAbsolutePath(), VERBOSE_STATUS });
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return standardOutWriter.getLines();
    }

    @Override
    public String toString() {
        return this.script.getAbsolutePath();
    }

}
