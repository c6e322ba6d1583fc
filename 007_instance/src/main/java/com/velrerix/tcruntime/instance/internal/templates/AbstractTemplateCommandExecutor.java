/*
 * Shared base for commands that apply templates and environment settings to an output directory.
 * Subclasses implement execute and combine the protected helpers. These gather user properties
 * from the context, derive default properties for environment scripts or for templates, apply the
 * environment and the templates, and set file permissions. The template set is resolved once, at
 * construction, from the templates directory. Failures in the environment and template steps
 * become CommandExecutionFailedException carrying only the original message.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicationFailedException;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicator;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesUtils;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplierFactory;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.FilePermissionsChanger;
import com.velrerix.tcruntime.instance.internal.util.OsFamily;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractTemplateCommandExecutor<T extends AbstractTemplateContext> implements CommandExecutor<T> {

    /**
     * Name looked up in the template set on every applyTemplates call and passed to the applicator
     * as the default connector template.
     */
    private static final String DEFAULT_CONNECTOR_TEMPLATE = "bio";

    protected final TemplateApplicator templateApplicator;

    protected final Templates templates;

    protected final EnvironmentApplicator environmentApplicator;

    protected final FilePermissionsChanger filePermissionsChanger;

    protected final PropertyPlaceholderOriginApplierFactory propertyPlaceholderOriginApplierFactory;

    public AbstractTemplateCommandExecutor(TemplatesFactory templatesFactory, TemplateApplicator templateApplicator,
        EnvironmentApplicator environmentApplicator,
        PropertyPlaceholderOriginApplierFactory propertyPlaceholderOriginApplierFactory,
        FilePermissionsChanger filPermissionsChanger) {

        // Resolving the templates here fixes the set for the executor's lifetime, so templates
        // added to the directory later are not seen by this instance.
        this.templates = templatesFactory.create(DirectoryUtils.getTemplatesDirectory());
        this.templateApplicator = templateApplicator;
        this.environmentApplicator = environmentApplicator;
        this.propertyPlaceholderOriginApplierFactory = propertyPlaceholderOriginApplierFactory;
        this.filePermissionsChanger = filPermissionsChanger;
    }

    protected void applyEnvironment(File outputDir, List<Template> templatesToApply, Properties defaultProperties,
        Properties userProvidedProperties, VmProperties vmProperties, boolean interactive)
        throws CommandExecutionFailedException {
        try {
            // The placeholder-origin applier is built from the default properties only, not from
            // the user-provided ones.
            environmentApplicator.applyEnvironment(
                outputDir,
                vmProperties,
                templatesToApply,
                defaultProperties,
                userProvidedProperties,
                this.propertyPlaceholderOriginApplierFactory.createPropertyPlaceholderOriginApplier(defaultProperties),
                interactive);
        } catch (EnvironmentApplicationFailedException eafe) {
            // Only the message is kept; the cause is not attached, so its stack trace does not
            // reach the caller.
            throw new CommandExecutionFailedException(eafe.getMessage());
        }
    }

    protected void applyTemplates(File outputDir, List<Template> templatesToApply, Properties defaultProperties,
        List<Properties> propertiesList, boolean interactive) throws CommandExecutionFailedException {

        // The applicator receives the defaults at index 0, followed by the caller's lists in their
        // given order, for example [defaults, userProperties].
        List<Properties> fullPropertiesList = new ArrayList<Properties>();
        fullPropertiesList.add(defaultProperties);
        fullPropertiesList.addAll(propertiesList);

        try {
            templateApplicator.applyTemplates(templatesToApply, templates.getTemplate(DEFAULT_CONNECTOR_TEMPLATE),
                outputDir, fullPropertiesList,
                this.propertyPlaceholderOriginApplierFactory.createPropertyPlaceholderOriginApplier(defaultProperties),
                interactive);
        } catch (TemplateApplicationFailedException tafe) {
            throw new CommandExecutionFailedException(tafe.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            throw new CommandExecutionFailedException(e.getMessage());
        }
    }

    public abstract File execute(T context) throws CommandExecutionFailedException;

    /**
     * Files are loaded in list order, so later files overwrite earlier keys, and the context's
     * explicit properties are added last and override them all. For example, port=8080 in file A,
     * port=8081 in file B and port=9090 in the context give 9090.
     */
    protected final Properties getUserProvidedProperties(T context) throws CommandExecutionFailedException {
        try {
            Properties properties = new Properties();
            if (context.hasPropertiesFiles()) {
                for (File propertiesFile : context.getPropertiesFiles()) {
                    properties.putAll(PropertiesUtils.loadProperties(propertiesFile));
                }
            }
            properties.putAll(context.getProperties());
            return properties;
        } catch (IOException ioe) {
            throw new CommandExecutionFailedException(ioe.getMessage());
        }
    }

    /**
     * Environment defaults point catalina.base and catalina.home at shell variables in the current
     * OS's syntax, so the generated scripts resolve them when they run rather than at generation
     * time.
     */
    protected final Properties getDefaultEnvironmentProperties(VmProperties vmProperties) {
        Properties properties = PropertiesUtils.getDefaultProperties(vmProperties.getArch(), vmProperties.getName());
        if (OsFamily.current() == OsFamily.WINDOWS) {
            properties.put("catalina.base", "%CATALINA_BASE%");
            properties.put("catalina.home", "%CATALINA_HOME%");
        } else {
            properties.put("catalina.base", "$CATALINA_BASE");
            properties.put("catalina.home", "$CATALINA_HOME");
        }
        return properties;
    }

    /**
     * Maps each key to its own placeholder text, so substituting these defaults into template
     * files leaves ${catalina.base} and ${catalina.home} in place.
     */
    protected final Properties getDefaultTemplateProperties(VmProperties vmProperties) {
        Properties properties = PropertiesUtils.getDefaultProperties(vmProperties.getArch(), vmProperties.getName());
        properties.put("catalina.base", "${catalina.base}");
        properties.put("catalina.home", "${catalina.home}");
        return properties;
    }

    protected void changeFilePermissions(File outputDir) {
        this.filePermissionsChanger.setPermissions(outputDir);
    }
}
