/*
 * Checks a modify-version context before execution. The given instance directory must exist, and
 * the named instance must be valid in the chosen or default directory. Its root must carry a
 * layout identifier and must not use the combined layout. A given version must be one that the
 * Versions source accepts. Each failure raises ValidationException with a message that, for the
 * instance and version checks, also lists the accepted choices.
 */
package com.velrerix.tcruntime.instance.internal.modifyversion;

import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.ValidationException;
import com.velrerix.tcruntime.instance.internal.instances.Instances;
import com.velrerix.tcruntime.instance.internal.instances.InstancesFactory;
import com.velrerix.tcruntime.instance.internal.layout.Layout;
import com.velrerix.tcruntime.instance.internal.layout.LayoutUtils;
import com.velrerix.tcruntime.instance.internal.versions.Versions;

import java.io.File;

final class ModifyVersionContextValidator implements ContextValidator<ModifyVersionContext> {

    private static final String INSTANCE_DIRECTORY_MESSAGE = "Instance directory '%s' does not exist";

    private static final String INSTANCE_MESSAGE = "Instance '%s' is not a valid instance. Please select from the following: %s.";

    private static final String NO_LAYOUT_FILE_MESSAGE = "Instance '%s' does not have a .layout file and therefore cannot have its version modified";

    private static final String LAYOUT_MESSAGE = "Instance '%s' uses a combined layout and therefore cannot have its version modified";

    private static final String VERSION_MESSAGE = "Version '%s' is not a valid version. Please select from the following: %s.";

    private final File defaultInstanceDirectory;

    private final InstancesFactory instancesFactory;

    private final Versions versions;

    ModifyVersionContextValidator(File defaultInstanceDirectory, InstancesFactory instancesFactory, Versions versions) {
        this.defaultInstanceDirectory = defaultInstanceDirectory;
        this.instancesFactory = instancesFactory;
        this.versions = versions;
    }

    /**
     * {@inheritDoc}
     */
    public void validate(ModifyVersionContext context) throws ValidationException {
        // Order matters here. The directory must exist before instances are listed in it, and the
        // name must be valid before its root is looked up for the layout check. The first failing
        // check stops the rest.
        validateInstanceDirectory(context);
        validateInstanceName(context);
        validateInstanceLayout(context);
        validateVersion(context);
    }

    private void validateInstanceDirectory(ModifyVersionContext context) throws ValidationException {
        if (context.hasInstanceDirectory()) {
            File instanceDirectory = context.getInstanceDirectory();
            if (!instanceDirectory.exists()) {
                String message = String.format(INSTANCE_DIRECTORY_MESSAGE, instanceDirectory.getAbsolutePath());
                throw new ValidationException(message);
            }
        }
    }

    private void validateInstanceName(ModifyVersionContext context) throws ValidationException {
        // This uses the same fallback as the executor, so validation and execution examine the
        // same directory.
        File instanceDirectory = context.hasInstanceDirectory() ? context.getInstanceDirectory() : this.defaultInstanceDirectory;

        Instances instances = this.instancesFactory.create(instanceDirectory);

        String instanceName = context.getInstanceName();
        if (!instances.isValidInstance(instanceName)) {
            // The message embeds the collection of valid instances through its string form, so the
            // user sees the available choices.
            String message = String.format(INSTANCE_MESSAGE, instanceName, instances.getValidInstances());
            throw new ValidationException(message);
        }
    }

    private void validateInstanceLayout(ModifyVersionContext context) throws ValidationException {
        File instanceDirectory = context.hasInstanceDirectory() ? context.getInstanceDirectory() : this.defaultInstanceDirectory;

        Instances instances = this.instancesFactory.create(instanceDirectory);

        File instanceRoot = instances.getInstanceRoot(context.getInstanceName());

        // An instance without a layout identifier is rejected before getLayout is called, so
        // getLayout only sees roots that have one.
        if (!LayoutUtils.hasLayoutIdentifier(instanceRoot)) {
            String message = String.format(NO_LAYOUT_FILE_MESSAGE, context.getInstanceName());
            throw new ValidationException(message);
        }

        // Only the combined layout is refused; any other layout passes.
        if (LayoutUtils.getLayout(instanceRoot) == Layout.COMBINED) {
            String message = String.format(LAYOUT_MESSAGE, context.getInstanceName());
            throw new ValidationException(message);
        }
    }

    private void validateVersion(ModifyVersionContext context) throws ValidationException {
        // No version means an unpin request, which needs no version check.
        if (context.hasVersion()) {
            String version = context.getVersion();
            if (!this.versions.isValidVersion(version)) {
                // The message lists the accepted versions from the same Versions instance used for
                // the check.
                String message = String.format(VERSION_MESSAGE, version, this.versions.getValidVersions());
                throw new ValidationException(message);
            }
        }
    }

}
