/*
 * Creates an instance from a validated create context, in a fixed order. execute first works out
 * the directory, Tomcat version, layout and Java home, and checks the Java home against the
 * version. It then removes any existing directory and builds the skeleton, the identifiers and the
 * Tomcat binding. Next it collects the base templates plus the templates named for that version,
 * applies them with default properties from the chosen JVM and the user's properties, and writes
 * the environment from the same templates. Last it sets permissions, shows the connectors and
 * properties read back from the new directory, and returns that directory.
 */
package com.velrerix.tcruntime.instance.internal.create;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.connector.ConnectorDisplayer;
import com.velrerix.tcruntime.instance.internal.connector.ConnectorFactory;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicator;
import com.velrerix.tcruntime.instance.internal.instances.InstanceUtils;
import com.velrerix.tcruntime.instance.internal.layout.Layout;
import com.velrerix.tcruntime.instance.internal.layout.LayoutUtils;
import com.velrerix.tcruntime.instance.internal.properties.PropertyDisplayer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplierFactory;
import com.velrerix.tcruntime.instance.internal.templates.AbstractTemplateCommandExecutor;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.templates.TemplateApplicator;
import com.velrerix.tcruntime.instance.internal.templates.TemplatesFactory;
import com.velrerix.tcruntime.instance.internal.templates.VmProperties;
import com.velrerix.tcruntime.instance.internal.templates.VmPropertiesFactory;
import com.velrerix.tcruntime.instance.internal.util.FilePermissionsChanger;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.versions.VersionPinner;
import com.velrerix.tcruntime.instance.internal.versions.Versions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Creates an instance: lays out its directory, pins its Tomcat version (or copies Tomcat in for the
 * combined layout), applies the base template and the chosen ones, writes bin/setenv and shows the
 * connectors and the properties used.
 */
final class CreateCommandExecutor extends AbstractTemplateCommandExecutor<AbstractCreateContext> {

    private final IndentingPrintStream out;
    private final VersionPinner versionPinner;
    private final ConnectorDisplayer connectorDisplayer;
    private final PropertyDisplayer propertyDisplayer;
    private final ConnectorFactory connectorFactory;
    private final VmPropertiesFactory vmPropertiesFactory;
    private final Versions versions;

    CreateCommandExecutor(IndentingPrintStream out, FilePermissionsChanger filePermissionsChanger, VersionPinner versionPinner,
            TemplatesFactory templatesFactory, TemplateApplicator templateApplicator, EnvironmentApplicator environmentApplicator,
            PropertyPlaceholderOriginApplierFactory propertyPlaceholderOriginApplierFactory, ConnectorDisplayer connectorDisplayer,
            PropertyDisplayer propertyDisplayer, ConnectorFactory connectorFactory, VmPropertiesFactory vmPropertiesFactory,
            Versions versions) {
        super(templatesFactory, templateApplicator, environmentApplicator, propertyPlaceholderOriginApplierFactory,
                filePermissionsChanger);
        this.out = out;
        this.versionPinner = versionPinner;
        this.connectorDisplayer = connectorDisplayer;
        this.propertyDisplayer = propertyDisplayer;
        this.connectorFactory = connectorFactory;
        this.vmPropertiesFactory = vmPropertiesFactory;
        this.versions = versions;
    }

    @Override
    public File execute(AbstractCreateContext context) throws CommandExecutionFailedException {
        File instanceDir = CreateUtils.getDirectoryForInstance(context);
        String version = CreateContextValidator.getVersion(context, versions);
        Layout layout = context.hasLayout() ? Layout.fromName(context.getLayout()) : Layout.SEPARATE;
        File javaHome = context.hasJavaHome() ? context.getJavaHome() : new File(System.getProperty("java.home"));

        // The check runs before any file is touched, so if it throws, an existing directory is
        // left as it was.
        TomcatVersionCompatibilityChecker.check(javaHome, version);

        out.println(String.format("Creating instance '%s' ...", context.getInstanceName()));
        out.indent();
        try {
            // The force flag is not read here. Any existing directory is removed entirely before
            // the new one is built.
            if (instanceDir.exists()) {
                delete(instanceDir);
            }
            // mkdirs also creates the instance directory itself, and its result is ignored.
            for (String dir : new String[] { "logs", "temp" }) {
                new File(instanceDir, dir).mkdirs();
            }
            InstanceUtils.createInstanceIdentifier(instanceDir);
            LayoutUtils.createLayoutIdentifier(instanceDir, layout);
            // The COMBINED layout copies the version's whole root into the instance. Any other
            // layout pins the version by name instead.
            if (layout == Layout.COMBINED) {
                out.println(String.format("Copying Tomcat version %s into the instance", version));
                FileUtils.copy(versions.getVersionRoot(version), instanceDir);
            } else {
                versionPinner.pin(context.getInstanceName(), instanceDir, version);
            }
        } catch (IOException e) {
            // Only the message is kept. Whatever was already deleted or created before the failure
            // stays that way.
            throw new CommandExecutionFailedException(e.getMessage());
        }

        // Base templates come first, and the chosen templates follow in command-line order. One
        // name can yield several templates.
        List<Template> templatesToApply = new ArrayList<Template>(templates.getBaseTemplates(version));
        if (context.hasTemplates()) {
            for (String templateName : context.getTemplates()) {
                templatesToApply.addAll(templates.getTemplates(templateName, version));
            }
        }

        VmProperties vmProperties = vmPropertiesFactory.create(javaHome);
        Properties userProvidedProperties = getUserProvidedProperties(context);
        // The same user properties feed both the template step and the environment step, so a
        // value given once reaches both. The default properties differ between the two, though
        // both come from the same VM properties.
        applyTemplates(instanceDir, templatesToApply, getDefaultTemplateProperties(vmProperties),
                Collections.singletonList(userProvidedProperties), context.getInteractive());
        applyEnvironment(instanceDir, templatesToApply, getDefaultEnvironmentProperties(vmProperties),
                userProvidedProperties, vmProperties, context.getInteractive());

        out.println("Setting permissions");
        changeFilePermissions(instanceDir);
        out.outdent();
        out.println(String.format("Instance created at '%s'", instanceDir.getAbsolutePath()));

        // Connectors are read from the server.xml that was just created, so they show the values
        // produced by the templates and catalina.properties.
        connectorDisplayer.display(connectorFactory.getConnectors(instanceDir));
        propertyDisplayer.display();
        return instanceDir;
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        // A symbolic link to a directory is deleted as a link and never followed, so files outside
        // the instance are left in place.
        if (children != null && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            for (File child : children) {
                delete(child);
            }
        }
        // Deletion happens depth first. Files.delete throws when a path cannot be removed, and
        // that aborts execute with a CommandExecutionFailedException.
        java.nio.file.Files.delete(file.toPath());
    }
}
