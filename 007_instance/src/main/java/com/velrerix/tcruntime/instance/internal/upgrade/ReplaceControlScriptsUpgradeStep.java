package com.velrerix.tcruntime.instance.internal.upgrade;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSourceFactory;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesUtils;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolutionFailedException;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolver;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolverFactory;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * An {@code ReplaceControlScriptsUpgradeStep} is an {@link UpgradeStep} that replaces existing control scripts with
 * those contained within the base template.
 */
final class ReplaceControlScriptsUpgradeStep implements UpgradeStep {

    /**
     * Paths are relative to the instance root and to the base template root, and both lookups use
     * the same relative path.
     */
    private static final File SH_CONTROL_SCRIPT = new File("bin", "tcruntime-ctl.sh");
    private static final File BAT_CONTROL_SCRIPT = new File("bin", "tcruntime-ctl.bat");

    private final PropertyPlaceholderResolverFactory propertyPlaceholderResolverFactory;
    private final PropertyPlaceholderReplacer propertyPlaceholderReplacer;
    private final PropertiesSourceFactory propertiesSourceFactory;
    private final Template baseTemplate;
    private final File instance;

    /**
     * Constructs an new {@code ReplaceControlScriptsUpgradeStep} for use in transforming {@code instance} so that it
     * uses the control scripts that ship with {@code baseTemplate}.
     *
     * @param propertyPlaceholderResolverFactory used to create a {@link PropertyPlaceholderResolver} for use in
     *        transforming the control scripts, allowing any place holders to be transformed
     * @param propertyPlaceholderReplacer used to transform any placeholders in the new scripts
     * @param propertiesSourceFactory used to create a new properties source for use in transforming the control scripts
     * @param baseTemplate The base template of the tcRuntime installation that will be used to upgrade the instance;
     *        note that this could be different from the tcRuntime installation used to originally create the instance
     * @param instance the instance to upgrade
     */
    ReplaceControlScriptsUpgradeStep(
            final PropertyPlaceholderResolverFactory propertyPlaceholderResolverFactory,
            final PropertyPlaceholderReplacer propertyPlaceholderReplacer,
            final PropertiesSourceFactory propertiesSourceFactory, final Template baseTemplate, final File instance) {

        this.propertyPlaceholderResolverFactory = propertyPlaceholderResolverFactory;
        this.propertyPlaceholderReplacer = propertyPlaceholderReplacer;
        this.propertiesSourceFactory = propertiesSourceFactory;
        this.baseTemplate = baseTemplate;
        this.instance = instance;
    }

    @Override
    public void perform(final UpgradeContext upgradeContext) throws CommandExecutionFailedException {
        // Only the default properties are used, so values an instance set when it was created are
        // not carried into the new scripts.
        final PropertiesSource properties =
                propertiesSourceFactory.createPropertiesSource(Arrays.asList(PropertiesUtils.getDefaultProperties()));
        // The shell script is replaced before the batch script; if the batch step fails, the shell
        // script has already been rewritten.
        replaceControlScript(SH_CONTROL_SCRIPT, properties);
        replaceControlScript(BAT_CONTROL_SCRIPT, properties);
    }

    /**
     * Replaces the control script specified by {@code controlScript} in the instance with that version contained in the
     * base template. When performing the replacement, any placeholders in the control script are replaced using the
     * latest default placeholder values.
     *
     * @param controlScript the control script to replace, relative to the root of the instance
     * @param properties the latest properties source to use for replacing any placeholders in the control script
     * @throws CommandExecutionFailedException if the control script cannot be replaced
     */
    private void replaceControlScript(final File controlScript, final PropertiesSource properties)
            throws CommandExecutionFailedException {
        final File controlScriptInInstance = new File(instance, controlScript.getPath());
        // Scripts absent from the instance are skipped, so an instance that only has one of the
        // two keeps only that one.
        if (controlScriptInInstance.exists()) {
            final File controlScriptInBaseTemplate = new File(baseTemplate.getRoot(), controlScript.getPath());
            try {
                // The base template's copy is read even if it is missing, which surfaces as an
                // IOException and aborts the step.
                copyFileWithPlaceholdersReplaced(controlScriptInBaseTemplate, controlScriptInInstance, properties);
            } catch (final IOException ioe) {
                // The original exception is reduced to its message, so its stack trace is not
                // carried into the command failure.
                throw new CommandExecutionFailedException(String.format("Failed to replace control script '%s': %s",
                        controlScript, ioe.getMessage()));
            } catch (final PropertyPlaceholderResolutionFailedException pprfe) {
                throw new CommandExecutionFailedException(String.format("Failed to replace control script '%s': %s",
                        controlScript, pprfe.getMessage()));
            }
        }
    }

    private void copyFileWithPlaceholdersReplaced(final File source, final File destination,
            final PropertiesSource properties) throws IOException, PropertyPlaceholderResolutionFailedException {
        final String contents = FileUtils.readFile(source);
        final PropertyPlaceholderResolver propertyPlaceholderResolver =
                propertyPlaceholderResolverFactory.createPropertyPlaceholderResolver();
        final String updatedContents =
                propertyPlaceholderReplacer.replacePropertyPlaceholders(contents, propertyPlaceholderResolver,
                        properties, null);
        // The instance's script is overwritten in place with no backup.
        FileUtils.writeFile(updatedContents, destination, false);
    }

}
