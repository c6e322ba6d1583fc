/*
 * Applies a named template to an existing server instance and rolls the instance back if that
 * fails. It first finds the instance directory and rejects a template already recorded in the
 * instance README. It then gathers the properties to apply: template defaults, user-supplied
 * values, conf/catalina.properties, and environment settings read from bin/setenv.sh or
 * setenv.bat. The environment is applied before the template files, and then file permissions are
 * set. One BackupRestoreProcessor is shared by both applicators for the whole run. If a
 * CommandExecutionFailedException occurs, the files the template touches are cleaned up and the
 * backups are restored before the failure is passed on.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.connector.ConnectorDisplayer;
import com.velrerix.tcruntime.instance.internal.connector.ConnectorFactory;
import com.velrerix.tcruntime.instance.internal.environment.Environment;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicator;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentFactory;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesUtils;
import com.velrerix.tcruntime.instance.internal.properties.PropertyDisplayer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplierFactory;
import com.velrerix.tcruntime.instance.internal.templates.AbstractTemplateCommandExecutor;
import com.velrerix.tcruntime.instance.internal.templates.Fragment;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.templates.TemplateApplicator;
import com.velrerix.tcruntime.instance.internal.templates.TemplatesFactory;
import com.velrerix.tcruntime.instance.internal.templates.VmProperties;
import com.velrerix.tcruntime.instance.internal.templates.VmPropertiesFactory;
import com.velrerix.tcruntime.instance.internal.util.FilePermissionsChanger;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;
import com.velrerix.tcruntime.instance.internal.versions.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApplyTemplateCommandExecutor extends AbstractTemplateCommandExecutor<ApplyTemplateContext> {

    ApplyTemplateCommandExecutor(IndentingPrintStream out, FilePermissionsChanger filePermissionsChanger,
                                 TemplatesFactory templatesFactory, TemplateApplicator templateApplicator,
                                 EnvironmentApplicator environmentApplicator,
                                 PropertyPlaceholderOriginApplierFactory propertyPlaceholderOriginApplierFactory,
                                 ConnectorDisplayer connectorDisplayer, PropertyDisplayer propertyDisplayer,
                                 ConnectorFactory connectorFactory, VmPropertiesFactory vmPropertiesFactory,
                                 File defaultInstanceDirectory) {

        super(templatesFactory, templateApplicator, environmentApplicator, propertyPlaceholderOriginApplierFactory,
                filePermissionsChanger);

        this.out = out;
        this.connectorDisplayer = connectorDisplayer;
        this.propertyDisplayer = propertyDisplayer;
        this.connectorFactory = connectorFactory;
        this.vmPropertiesFactory = vmPropertiesFactory;
        this.defaultInstanceDirectory = defaultInstanceDirectory;
    }

    /**
     * Rejects a template already listed in the instance README.txt unless duplicates are allowed.
     * Only the first requested template is compared with each README entry, ignoring case. A
     * missing or unreadable README is treated as having no templates.
     */
    private void checkForExistingTemplate(File actualInstanceDirectory, ApplyTemplateContext context) throws CommandExecutionFailedException {
        if (!context.getOverrideDuplicateTemplates()) {
            // The path is built by string concatenation, so the README is looked for directly
            // inside the instance directory.
            final File readmeFile = new File(actualInstanceDirectory + "/README.txt");

            try {
                String fileContents = FileUtils.readFile(readmeFile);
                // MULTILINE lets ^ match at the start of every line. For a README line "Template:
                // JMX", group 1 is " JMX", which becomes "jmx" after trimming; a requested "jmx"
                // then matches and the command fails.
                Matcher matcher = Pattern.compile("^Template:(.*)", Pattern.MULTILINE).matcher(fileContents);

                while (matcher.find()) {
                    if (matcher.group(1) != null) {
                        String existingTemplate = matcher.group(1).trim().toLowerCase();

                        if (context.getTemplates().get(0).equalsIgnoreCase(existingTemplate)) {
                            String message = String.format(EXISTING_TEMPLATE_MESSAGE, existingTemplate, context
                                    .getInstanceName());
                            throw new CommandExecutionFailedException(message);
                        }
                    }
                }
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    @Override
    public File execute(ApplyTemplateContext context) throws CommandExecutionFailedException {
        // An instance directory given in the context takes priority over the default one. The
        // instance itself is always the subdirectory named after the instance.
        final File instanceDirectory = context.hasInstanceDirectory() ? context.getInstanceDirectory() : defaultInstanceDirectory;
        final String instanceName = context.getInstanceName();
        final File actualInstanceDir = new File(instanceDirectory, context.getInstanceName());

        templateApplicator.setIgnoreMissingPropertyPlaceholders(context.getIgnoreMissingPropertyPlaceholders());

        // This check runs before the backup processor is created and before any output, so a
        // duplicate template stops the command without changing any file.
        checkForExistingTemplate(actualInstanceDir, context);

        // The backup processor is rooted in the instance and stamped with the current time, so
        // backups from each run are stored apart under backup/apply-template/.
        BackupRestoreProcessor backupRestoreProcessor = new StandardBackupRestoreProcessor(actualInstanceDir,
                "backup/apply-template/", new Date());

        String templateName = context.getTemplates().get(0);

        out.println(String.format("Applying template '%s' to instance '%s'...", templateName, instanceName));
        out.indent();
        // The template list is resolved for the instance's own version, taken from the instance
        // directory. Because this call sits outside the try block, a failure here skips the revert
        // step.
        List<Template> templatesToApply = templates.getTemplates(templateName, VersionUtils.getVersion(actualInstanceDir));
        try {
            // get the java version
            VmProperties vmProperties = vmPropertiesFactory.create(getJavaHome(actualInstanceDir));

            // get properties
            Properties defaultProperties = getDefaultTemplateProperties(vmProperties);
            Properties userProvidedProperties = getUserProvidedProperties(context);
            Properties catalinaProperties = getCatalinaProperties(actualInstanceDir);

            Properties defaultEnvironmentProperties = getDefaultEnvironmentProperties(vmProperties);
            // The setenv flavour is chosen from the current OS family: the sh retriever on UNIX
            // and the bat retriever on every other family.
            populateEnvironmentProperties(defaultEnvironmentProperties, actualInstanceDir, vmProperties,
                    OsFamily.current().equals(OsFamily.UNIX) ? new ShRetrieverEnvironmentFactory()
                            : new BatRetrieverEnvironmentFactory());

            // Both applicators must hold this run's backup processor before anything is applied,
            // so that each file they change can be restored if a later step fails.
            setBackupRestoreProcessors(backupRestoreProcessor);

            // operation on the server
            applyEnvironment(actualInstanceDir, templatesToApply, defaultEnvironmentProperties, userProvidedProperties, vmProperties, context.getInteractive());
            // The catalina properties come before the user-supplied ones in this list, next to the
            // template defaults; the inherited applyTemplates decides what that order means.
            applyTemplates(actualInstanceDir, templatesToApply, defaultProperties, Arrays.asList(catalinaProperties,
                    userProvidedProperties), context.getInteractive());

            out.println("Setting permissions");
            changeFilePermissions(actualInstanceDir);

            out.outdent();
            out.println("Template applied");

            if (context.getInteractive()) {
                propertyDisplayer.display();
            }

            connectorDisplayer.display(connectorFactory.getConnectors(actualInstanceDir));

            return actualInstanceDir;
        } catch (CommandExecutionFailedException cefe) {
            // Restore runs only for CommandExecutionFailedException. It first removes the files
            // the templates add, then reinstates the backed-up originals, and afterwards rethrows
            // the original exception.
            try {
                out.outdent();
                out.println("** Reverting to previous configuration due to failure.");
                backupRestoreProcessor.cleanUpFiles(getTemplateFiles(templatesToApply));
                backupRestoreProcessor.revertToBackupFiles();
            } catch (BackupRestoreFailedException e) {
                // If the restore also fails, the message of the original failure is kept inside
                // the new exception, so neither error is lost.
                throw new CommandExecutionFailedException(String.format("Failure occurred: %s, then failed occurred trying to restore from backup files: %s.", cefe.getMessage(), e.getMessage()));
            }
            throw cefe;
        }
    }

    /**
     * Collects both the relative content paths and the fragment target paths of every template.
     * Using a set means a path shared by several templates is cleaned up only once.
     */
    private Set<String> getTemplateFiles(List<Template> templates) {
        Set<String> fragmentPaths = new HashSet<String>();
        for (Template template : templates) {
            fragmentPaths.addAll(template.getRelativePathsOfContents());
            for (Fragment fragment : template.getFragments()) {
                fragmentPaths.add(fragment.getTargetPath());
            }
        }
        return fragmentPaths;
    }

    private void setBackupRestoreProcessors(BackupRestoreProcessor backupRestoreProcessor) {
        environmentApplicator.setBackupRestoreProcessor(backupRestoreProcessor);
        templateApplicator.setBackupRestoreProcessor(backupRestoreProcessor);
    }

    /**
     * Fails when the file cannot be read; any IOException is turned into a command failure that
     * keeps its message.
     */
    private final Properties getCatalinaProperties(File actualInstanceDirectory)
            throws CommandExecutionFailedException {
        try {
            return PropertiesUtils.loadProperties(new File(actualInstanceDirectory, "conf/catalina.properties"));
        } catch (IOException e) {
            throw new CommandExecutionFailedException(e.getMessage());
        }
    }

    /**
     * Reads the OS-specific setenv file into a one-element list and builds an Environment from it.
     * The Environment's class path, agent path, java agent, library path and java option lists,
     * plus every other named list, are flattened into numbered defaults.
     */
    private final void populateEnvironmentProperties(Properties defaultEnvironmentProperties,
                                                    File actualInstanceDirectory,
                                                    VmProperties vmProperties,
                                                    EnvironmentFactory environmentFactory)
            throws CommandExecutionFailedException {

        List<Properties> propertiesList = new ArrayList<Properties>();
        try {
            Properties properties = PropertiesUtils.readProperties(new File(
                    actualInstanceDirectory, "bin/setenv." +
                    (OsFamily.current().equals(OsFamily.UNIX)
                            ? "sh" : "bat")));
            propertiesList.add(properties);
        } catch (IOException e) {
            throw new CommandExecutionFailedException(e.getMessage());
        }

        Environment environment = environmentFactory.createEnvironment(vmProperties,
                propertiesList);

        convertToKnownProperties(PREFIX_CLASS_PATH, environment.getClassPathEntries(),
                defaultEnvironmentProperties);
        convertToKnownProperties(PREFIX_AGENT_PATH, environment.getAgentPaths(),
                defaultEnvironmentProperties);
        convertToKnownProperties(PREFIX_JAVA_AGENT, environment.getJavaAgents(),
                defaultEnvironmentProperties);
        convertToKnownProperties(PREFIX_JAVA_LIBRARY_PATH, environment.getJavaLibraryPathEntries(),
                defaultEnvironmentProperties);
        convertToKnownProperties(PREFIX_JAVA_OPT, environment.getJavaOpts(),
                defaultEnvironmentProperties);

        for (Map.Entry<String, List<String>> otherPropertiesEntry : environment.getOtherPropertiesListsMap().entrySet()) {
            convertToKnownProperties(otherPropertiesEntry.getKey(), otherPropertiesEntry.getValue(),
                    defaultEnvironmentProperties);
        }

    }

    /**
     * Numbering starts at 1 and follows list order. For the prefix "java.opt" and the values
     * ["-Xmx512m", "-Xss256k"], this writes java.opt.1=-Xmx512m and java.opt.2=-Xss256k. An
     * existing key is overwritten, and an empty list adds nothing.
     */
    private void convertToKnownProperties(String prefix, List<String> values, Properties properties) {
        int i = 1;
        for (String value : values) {
            properties.put(prefix + "." + i, value);
            i++;
        }
    }

    /**
     * On UNIX the key read is "JAVA_HOME"; on other families it is "set JAVA_HOME", which matches
     * a batch-file assignment line. A missing key or an unreadable file becomes a
     * CommandExecutionFailedException.
     */
    private File getJavaHome(File instanceDirectory) throws CommandExecutionFailedException {
        try {
            File setEnvFile = new File(instanceDirectory,
                    "bin/setenv" + (OsFamily.current().equals(OsFamily.UNIX) ? ".sh" : ".bat"));
            Properties envProps = PropertiesUtils.readProperties(setEnvFile);

            String javaHome = envProps.getProperty(OsFamily.current().equals(OsFamily.UNIX) ? "JAVA_HOME"
                    : "set JAVA_HOME");
            if (javaHome == null) {
                throw new CommandExecutionFailedException("JAVA_HOME property not found in " +
                        setEnvFile.getAbsolutePath());
            }

            // Every double quote is removed, so a value of "C:\jdk" wrapped in quotes becomes the
            // plain path C:\jdk.
            return new File(javaHome.replaceAll("\"", ""));
        } catch (IOException ioe) {
            throw new CommandExecutionFailedException("Error reading setenv file: " + ioe.getMessage());
        }
    }

    private final IndentingPrintStream out;
    private final ConnectorDisplayer connectorDisplayer;
    private final PropertyDisplayer propertyDisplayer;
    private final ConnectorFactory connectorFactory;
    private final VmPropertiesFactory vmPropertiesFactory;
    private final File defaultInstanceDirectory;

    /**
     * These prefixes name the flattened environment lists, for example class.path.1 or
     * java.library.path.2. They have package access rather than private.
     */
    final static String PREFIX_CLASS_PATH = "class.path";
    final static String PREFIX_JAVA_LIBRARY_PATH = "java.library.path";
    final static String PREFIX_JAVA_AGENT = "java.agent";
    final static String PREFIX_AGENT_PATH = "agent.path";
    final static String PREFIX_JAVA_OPT = "java.opt";
    private static final String EXISTING_TEMPLATE_MESSAGE = "Template '%s' has already been applied to instance '%s'.";
}
