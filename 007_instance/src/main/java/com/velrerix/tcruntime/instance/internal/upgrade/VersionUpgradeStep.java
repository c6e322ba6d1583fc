package com.velrerix.tcruntime.instance.internal.upgrade;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.versions.VersionPinner;

import java.io.File;

/**
 * A {@code VersionUpgradeStep} is an {@link UpgradeStep} that modifies the version file of an instance.
 * 
 */
public class VersionUpgradeStep implements UpgradeStep {

    private final File root;
    private final VersionPinner versionPinner;

    /**
     * Constructs a new {@code VersionUpgradeStep} to perform a version upgrade on {@code root}.
     * 
     * @param root the instance to upgrade
     * @param versionPinner used to modify the current version of {@code root}
     */
    VersionUpgradeStep(final File root, final VersionPinner versionPinner) {
        this.root = root;
        this.versionPinner = versionPinner;
    }

    @Override
    public void perform(final UpgradeContext upgradeContext) throws CommandExecutionFailedException {
        // Without a requested version the instance's version file is left exactly as it is.
        if (upgradeContext.hasInstanceVersion()) {
            versionPinner.pin(root, upgradeContext.getInstanceVersion());
        }
    }

}
