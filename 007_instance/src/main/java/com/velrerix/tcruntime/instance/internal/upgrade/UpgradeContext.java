package com.velrerix.tcruntime.instance.internal.upgrade;

import java.io.File;

/**
 * An {@code UpgradeContext} encapsulates all of the data required to upgrade an instance.
 */
final class UpgradeContext {

    private final File instanceToUpgrade;
    /**
     * This is the replacement 'instance' directory, not the instance being upgraded; null means
     * keep the existing one.
     */
    private final File instanceDirectory;
    /**
     * Null means keep the instance's current version; VersionUpgradeStep then does nothing.
     */
    private final String instanceVersion;

    /**
     * Constructs a new {@code UpgradeContext} to upgrade {@code instanceToUpgrade}.
     *
     * @param instanceToUpgrade the instance to upgrade
     * @param instanceDirectory the new 'instance' directory for {@code instanceToUpgrade}, or {@code null} if unchanged
     * @param instanceVersion the new version for {@code instanceToUpgrade}, or {@code null} if unchanged
     */
    UpgradeContext(final File instanceToUpgrade, final File instanceDirectory, final String instanceVersion) {
        this.instanceToUpgrade = instanceToUpgrade;
        this.instanceDirectory = instanceDirectory;
        this.instanceVersion = instanceVersion;
    }

    /**
     * @return the instance to upgrade
     */
    File getInstanceToUpgrade() {
        return instanceToUpgrade;
    }

    /**
     * @return the location to use as the new 'instance' directory of the instance, or {@code null} if the 'instance'
     *         directory of the instance shouldn't be changed as part of the upgrade
     */
    File getInstanceDirectory() {
        return instanceDirectory;
    }

    /**
     * @return {@code true} if a new location of the instance's 'instance' directory is available as part of this
     *         {@code UpgradeContext}, else {@code false}
     */
    boolean hasInstanceDirectory() {
        return instanceDirectory != null;
    }

    /**
     * @return the version to use as the new version for the instance, or {@code null} if the version of the instance
     *         shouldn't be changed as part of the upgrade
     */
    String getInstanceVersion() {
        return instanceVersion;
    }

    /**
     * @return {@code true} if a new version is available as part of this {@code UpgradeContext}, else {@code false}
     */
    boolean hasInstanceVersion() {
        return instanceVersion != null;
    }

}
