/*
 * Prints every valid instance in a directory, each followed by its status lines, with indentation
 * to nest the output. The directory comes from the context or falls back to the default. The
 * context's verbose flag chooses between the verbose and the plain status of each instance's
 * control command.
 */
package com.velrerix.tcruntime.instance.internal.list;

import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.instances.Instances;
import com.velrerix.tcruntime.instance.internal.instances.InstancesFactory;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

final class ListCommandExecutor implements CommandExecutor<ListContext> {

    private final IndentingPrintStream out;

    private final File defaultInstanceDirectory;

    private final InstancesFactory instancesFactory;

    ListCommandExecutor(IndentingPrintStream out, File defaultInstanceDirectory, InstancesFactory instancesFactory) {
        this.out = out;
        this.defaultInstanceDirectory = defaultInstanceDirectory;
        this.instancesFactory = instancesFactory;
    }

    /**
     * {@inheritDoc}
     */
    public File execute(ListContext context) {
        File instanceDirectory = context.hasInstanceDirectory() ? context.getInstanceDirectory() : this.defaultInstanceDirectory;

        Instances instances = this.instancesFactory.create(instanceDirectory);

        this.out.println(String.format("Listing instances in '%s'", instanceDirectory.getAbsolutePath()));
        // Each indent is matched by an outdent, so the stream's indentation level is back where it
        // started after the listing.
        this.out.indent();

        // Copying into a TreeSet sorts the names in natural String order and drops duplicates, so
        // the output order does not depend on getValidInstances; for example {beta, alpha} prints
        // alpha then beta.
        for (String instanceName : new TreeSet<String>(instances.getValidInstances())) {
            this.out.println(String.format("%s Info:", instanceName));
            this.out.indent();
            List<String> statuses;
            if (context.isVerbose()) {
                statuses = instances.getInstanceControlCommand(instanceName).verboseStatus();
            } else {
                statuses = instances.getInstanceControlCommand(instanceName).status();
            }
            for (String line : statuses) {
                this.out.println(String.format("%s", line));
            }
            this.out.outdent();
        }

        this.out.outdent();

        // Listing produces no resulting file, so null is returned.
        return null;
    }
}
