/*
 * Upgrades an instance directory and returns the directory it upgraded. With an instance directory
 * in the context, the instance is first copied into that directory under its own name, and the
 * copy is upgraded instead. Two steps then run in a fixed order on that directory: its control
 * scripts are written again from the base template, and then it is pinned to a version. Any step's
 * failure ends the upgrade, leaving whatever the earlier steps already wrote.
 */
package com.velrerix.tcruntime.instance.internal.upgrade;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSourceFactory;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolverFactory;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.versions.VersionPinner;

/**
 * Upgrades an instance in place, or a copy of it made in the instance directory given: its control
 * scripts are written again from the base template, and it is pinned to the version given.
 */
final class UpgradeCommandExecutor implements CommandExecutor<UpgradeContext> {

    /**
     * The same stream is handed to the collaborators by the factory, so its indentation level is
     * shared with them.
     */
    private final IndentingPrintStream out;
    private final PropertyPlaceholderResolverFactory resolverFactory;
    private final PropertyPlaceholderReplacer replacer;
    private final PropertiesSourceFactory propertiesSourceFactory;
    private final Template baseTemplate;
    private final VersionPinner versionPinner;

    UpgradeCommandExecutor(IndentingPrintStream out, PropertyPlaceholderResolverFactory resolverFactory, PropertyPlaceholderReplacer replacer,
            PropertiesSourceFactory propertiesSourceFactory, Template baseTemplate, VersionPinner versionPinner) {
        this.out = out;
        this.resolverFactory = resolverFactory;
        this.replacer = replacer;
        this.propertiesSourceFactory = propertiesSourceFactory;
        this.baseTemplate = baseTemplate;
        this.versionPinner = versionPinner;
    }

    @Override
    public File execute(UpgradeContext context) throws CommandExecutionFailedException {
        File instance = context.getInstanceToUpgrade();
        // Without an instance directory, the instance is upgraded in place and no copy is made.
        if (context.hasInstanceDirectory()) {
            File copy = new File(context.getInstanceDirectory(), instance.getName());
            // FileUtils.copy replaces files that already exist, so an existing target is refused
            // first rather than merged into.
            if (copy.exists()) {
                throw new CommandExecutionFailedException(String.format("'%s' already exists", copy.getAbsolutePath()));
            }
            try {
                FileUtils.copy(instance, copy);
            } catch (IOException e) {
                throw new CommandExecutionFailedException(String.format("Unable to copy the instance to '%s': %s", copy, e.getMessage()));
            }
            // From here on the copy is the instance: the steps below work on it, it is announced,
            // and it is returned, while the original stays as it was.
            instance = copy;
        }
        out.println(String.format("Upgrading instance '%s'", instance.getAbsolutePath()));
        // The steps are built on each call because they hold the resolved instance directory;
        // control scripts are replaced before the version is pinned.
        List<UpgradeStep> steps = Arrays.asList(
                new ReplaceControlScriptsUpgradeStep(resolverFactory, replacer, propertiesSourceFactory, baseTemplate, instance),
                new VersionUpgradeStep(instance, versionPinner));
        for (UpgradeStep step : steps) {
            // A step that throws stops the loop, so later steps do not run and "Instance upgraded"
            // is not printed; a copy made above stays on disk.
            step.perform(context);
        }
        out.println("Instance upgraded");
        return instance;
    }
}
