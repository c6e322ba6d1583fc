package com.velrerix.tcruntime.instance.internal.upgrade;

import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.ValidationException;
import com.velrerix.tcruntime.instance.internal.versions.VersionUtils;
import com.velrerix.tcruntime.instance.internal.versions.Versions;

import java.io.File;

/**
 * An {@code UpgradeContextValidator} is a {@link ContextValidator} that validates upgrades of instances.
 */
final class UpgradeContextValidator implements ContextValidator<UpgradeContext> {

    private static final String INSTANCE_TO_UPGRADE_MESSAGE = "Instance to upgrade '%s' does not exist";
    private static final String INSTANCE_DIRECTORY_MESSAGE = "Instance directory '%s' does not exist";
    private static final String VERSION_MESSAGE = "The instance's version, '%s', is not available in "
            + "this installation. Please re-run the upgrade and specify a version from the following: %s";

    private final Versions versions;

    UpgradeContextValidator(final Versions versions) {
        this.versions = versions;
    }

    @Override
    public void validate(final UpgradeContext context) throws ValidationException {
        // The order matters: the instance must exist before its version file is read in
        // validateInstanceVersion.
        validateInstanceToUpgrade(context);
        validateInstanceDirectory(context);
        validateInstanceVersion(context);
    }

    /**
     * @throws ValidationException if the instance that is to be upgraded is not valid
     */
    private void validateInstanceToUpgrade(final UpgradeContext context) throws ValidationException {
        final File instanceToUpgrade = context.getInstanceToUpgrade();
        // Only existence is checked; a plain file passes this test as well as a directory.
        if (!instanceToUpgrade.exists()) {
            final String message = String.format(INSTANCE_TO_UPGRADE_MESSAGE, instanceToUpgrade.getAbsolutePath());
            throw new ValidationException(message);
        }
    }

    /**
     * @throws ValidationException if the new instance directory cannot be used
     */
    private void validateInstanceDirectory(final UpgradeContext context) throws ValidationException {
        if (context.hasInstanceDirectory()) {
            final File instanceDirectory = context.getInstanceDirectory();
            if (!instanceDirectory.exists()) {
                final String message = String.format(INSTANCE_DIRECTORY_MESSAGE, instanceDirectory.getAbsolutePath());
                throw new ValidationException(message);
            }
        }
    }

    /**
     * @throws ValidationException if the new instance version, or else the instance's current version, is not valid
     */
    private void validateInstanceVersion(final UpgradeContext context) throws ValidationException {
        final File instanceToUpgrade = context.getInstanceToUpgrade();
        if (context.hasInstanceVersion()) {
            // a new version has been specified, so validate it and that it's a 'legal' modification
            final String instanceVersion = context.getInstanceVersion();
            validateVersion(instanceVersion);
            validateLegalModification(instanceToUpgrade, instanceVersion);
        } else if (VersionUtils.hasVersionIdentifier(instanceToUpgrade)) {
            // or the instance's current version is registered
            validateVersion(VersionUtils.getVersion(instanceToUpgrade));
        }
    }

    /**
     * @throws ValidationException If {@code version} is not a valid version
     */
    private void validateVersion(final String version) throws ValidationException {
        // The error lists every installed version so the user can re-run with a valid one.
        if (!versions.isValidVersion(version)) {
            final String message = String.format(VERSION_MESSAGE, version, versions.getValidVersions());
            throw new ValidationException(message);
        }
    }

    /**
     * Validates that it is legal to modify {@code instanceRoot} to {@code newVersion}.
     *
     * @param instanceRoot the instance root whose version would be modified
     * @param newVersion the new version to which {@code instanceRoot} would be modified
     * @throws ValidationException if {@code instanceRoot} is an instance of Tomcat Runtime and it would be illegal to
     *         modify {@code instanceRoot} to have the version {@code newVersion}
     */
    private void validateLegalModification(final File instanceRoot, final String newVersion)
            throws ValidationException {
        final String currentVersion = VersionUtils.getVersion(instanceRoot);
        // An instance with no recorded version may be pinned to any installed version.
        if (currentVersion != null) {
            final int currentMajorVersion = VersionUtils.getMajorVersion(currentVersion);
            final int newMajorVersion = VersionUtils.getMajorVersion(newVersion);

            // Only the major version has to match: moving from "7.0.1" to "7.0.5" passes, while
            // moving from "7.0.1" to "8.0.1" fails.
            if (currentMajorVersion != newMajorVersion) {
                throw new ValidationException(String.format(
                        "It is not safe to upgrade an instance whose version is '%s', to use version" + "'%s'",
                        currentVersion, newVersion));
            }
        }
    }

}
