/*
 * Applies one or more templates' environment settings to an instance directory. For each template,
 * the placeholder handler resolves property placeholders against the defaults and the
 * user-supplied values, possibly prompting the user. The default properties and each resolved set
 * go, in order, to the EnvironmentFactory. An EnvironmentWriter built for the output directory and
 * VM architecture writes the result. When a BackupRestoreProcessor has been set, the files the
 * writer will modify are backed up first, and every checked failure is rethrown wrapped in
 * EnvironmentApplicationFailedException.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.environment.Environment;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicationFailedException;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentApplicator;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentFactory;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentPropertiesPlaceholderHandler;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentWriter;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentWriterFactory;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolutionFailedException;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.templates.VmProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class ApplyTemplateEnvironmentApplicator implements EnvironmentApplicator {

    private final EnvironmentWriterFactory environmentWriterFactory;

    private final EnvironmentFactory environmentFactory;

    private final EnvironmentPropertiesPlaceholderHandler propertiesPlaceholderHandler;

    /**
     * Optional and mutable: null means no backup is taken, and it is set only through
     * setBackupRestoreProcessor, which must run before applyEnvironment for that run to be
     * covered.
     */
    private BackupRestoreProcessor backupRestoreProcessor;

    public ApplyTemplateEnvironmentApplicator(EnvironmentWriterFactory environmentWriterFactory, EnvironmentFactory environmentFactory, EnvironmentPropertiesPlaceholderHandler propertiesPlaceholderHandler) {
        this.environmentWriterFactory = environmentWriterFactory;
        this.environmentFactory = environmentFactory;
        this.propertiesPlaceholderHandler = propertiesPlaceholderHandler;
    }

    public void applyEnvironment(File outputDir, VmProperties vmProperties, List<Template> templatesToApply, Properties defaultProperties, Properties userProvidedProperties,
        PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier, boolean interactive) throws EnvironmentApplicationFailedException {
        try {
            List<Properties> environmentProperties = new ArrayList<Properties>();
            // Defaults go first, followed by one resolved set per template in the order of
            // templatesToApply; with two templates the list holds three Properties objects.
            environmentProperties.add(defaultProperties);
            for (Template template : templatesToApply) {
                // Each template is resolved against the same defaults and user properties, and the
                // interactive flag is passed on so the handler may prompt for values.
                Properties placeholdersResolvedAndReplaced = this.propertiesPlaceholderHandler.resolveAndReplacePropertiesPlaceholders(template, defaultProperties,
                    userProvidedProperties, propertyPlaceholderOriginApplier, interactive);
                environmentProperties.add(placeholdersResolvedAndReplaced);
            }

            Environment environment = this.environmentFactory.createEnvironment(vmProperties, environmentProperties);
            EnvironmentWriter environmentWriter = this.environmentWriterFactory.createEnvironmentWriter(outputDir, vmProperties.getArch());

            if (this.backupRestoreProcessor != null) {
                // Runs before writeEnvironment so the files about to change are saved first; if
                // the backup throws, control leaves the try and nothing is written.
                this.backupRestoreProcessor.backupFiles(environmentWriter.getModifiedFilePaths());
            }

            environmentWriter.writeEnvironment(environment);
        } catch (IOException e) {
            throw new EnvironmentApplicationFailedException(e);
        } catch (PropertyPlaceholderResolutionFailedException e) {
            throw new EnvironmentApplicationFailedException(e);
        } catch (BackupRestoreFailedException e) {
            throw new EnvironmentApplicationFailedException(e);
        } catch (MismatchedQuotesException e) {
            throw new EnvironmentApplicationFailedException(e);
        }
    }

    public void setBackupRestoreProcessor(BackupRestoreProcessor backupRestoreProcessor) {
        this.backupRestoreProcessor = backupRestoreProcessor;
    }
}
