/*
 * Changes which Tomcat version an instance is pinned to, or removes the pin when no version was
 * given. It resolves the instance root inside the chosen or default instances directory and
 * refuses a pin that would change the major version. It then delegates the change to VersionPinner
 * and returns the instance root.
 */
package com.velrerix.tcruntime.instance.internal.modifyversion;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.instances.Instances;
import com.velrerix.tcruntime.instance.internal.instances.InstancesFactory;
import com.velrerix.tcruntime.instance.internal.versions.VersionPinner;
import com.velrerix.tcruntime.instance.internal.versions.VersionUtils;

import java.io.File;

final class ModifyVersionCommandExecutor implements CommandExecutor<ModifyVersionContext> {

    private final File defaultInstanceDirectory;

    private final InstancesFactory instancesFactory;

    private final VersionPinner versionPinner;

    ModifyVersionCommandExecutor(File defaultInstanceDirectory, InstancesFactory instancesFactory, VersionPinner versionPinner) {
        this.defaultInstanceDirectory = defaultInstanceDirectory;
        this.instancesFactory = instancesFactory;
        this.versionPinner = versionPinner;
    }

    /**
     * {@inheritDoc}
     */
    public File execute(ModifyVersionContext context) throws CommandExecutionFailedException {
        File instanceDirectory = context.hasInstanceDirectory() ? context.getInstanceDirectory() : this.defaultInstanceDirectory;

        Instances instances = this.instancesFactory.create(instanceDirectory);

        String instanceName = context.getInstanceName();
        File instanceRoot = instances.getInstanceRoot(instanceName);

        if (context.hasVersion()) {
            // The major-version check runs before pin, so a rejected request leaves the instance
            // untouched. Unpinning in the else branch skips this check entirely.
            checkIfLegalModification(instanceRoot, context.getVersion());
            this.versionPinner.pin(instanceName, instanceRoot, context.getVersion());
        } else {
            this.versionPinner.unpin(instanceName, instanceRoot);
        }

        // The returned root identifies the modified instance to the caller.
        return instanceRoot;
    }

    private void checkIfLegalModification(File instanceRoot, String newVersion) throws CommandExecutionFailedException {
        String currentVersion = VersionUtils.getVersion(instanceRoot);
        // An instance whose current version is null may be pinned to any version. Otherwise the
        // two major numbers from VersionUtils must be equal, so majors 7 and 6 make the
        // modification fail.
        if (currentVersion != null) {
            int currentMajorVersion = VersionUtils.getMajorVersion(currentVersion);
            int newMajorVersion = VersionUtils.getMajorVersion(newVersion);
            if (currentMajorVersion != newMajorVersion) {
                throw new CommandExecutionFailedException(
                    "An instance cannot be modified to use a different major version of Tomcat, instead create a new instance.");
            }
        }
    }
}
