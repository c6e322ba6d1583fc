/*
 * Applies an environment in three steps. First, placeholders are resolved in every template
 * through the injected handler. Next, the properties returned for each template are collected into
 * a list in template order and combined with the VM properties into an Environment. Finally, that
 * Environment is written by a writer chosen for the output directory and VM architecture. Checked
 * I/O and placeholder-resolution failures are rethrown as EnvironmentApplicationFailedException
 * with the original as cause.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreProcessor;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolutionFailedException;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.templates.VmProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The standard implementation of EnvironmentApplicator.
 */
public final class StandardEnvironmentApplicator implements EnvironmentApplicator {
    
    /**
     * All three collaborators come from the constructor and are never reassigned.
     */
    private final EnvironmentWriterFactory environmentWriterFactory;
    private final EnvironmentFactory environmentFactory;
    private final EnvironmentPropertiesPlaceholderHandler propertiesPlaceholderHandler;
    
    /**
     * Creates a new environment applicator.
     * 
     * @param environmentWriterFactory where all environment writers should come from
     * @param environmentFactory where the environment object should come from
     * @param propertiesPlaceholderHandler the class that handles the place holders for the properties
     */
    public StandardEnvironmentApplicator(EnvironmentWriterFactory environmentWriterFactory,
        EnvironmentFactory environmentFactory, EnvironmentPropertiesPlaceholderHandler propertiesPlaceholderHandler) {
        this.environmentWriterFactory = environmentWriterFactory;
        this.environmentFactory = environmentFactory;
        this.propertiesPlaceholderHandler = propertiesPlaceholderHandler;
    }

    /**
     * Applies an environment to the specified output directory
     * 
     * {@inheritDoc}
     */
    @Override
    public void applyEnvironment(File outputDir, VmProperties vmProperties, List<Template> templatesToApply, 
            Properties defaultProperties, Properties userProvidedProperties,
            PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier,
            boolean interactive)
            throws EnvironmentApplicationFailedException {
        try {
            List<Properties> environmentProperties = new ArrayList<Properties>();
            
            // Templates are resolved one at a time in list order, and in interactive mode the
            // handler may prompt for values. An empty list still produces and writes an
            // environment, built from an empty properties list.
            for (Template template : templatesToApply) {
                Properties placeholdersResolvedAndReplaced = 
                        propertiesPlaceholderHandler.resolveAndReplacePropertiesPlaceholders(template,
                                                                                             defaultProperties,
                                                                                             userProvidedProperties,
                                                                                             propertyPlaceholderOriginApplier,
                                                                                             interactive);
                // Each list position matches the position of its template, so the factory sees the
                // resolved values in template order.
                environmentProperties.add(placeholdersResolvedAndReplaced);
            }
            
            // The environment is built only after every template has been resolved, so a failure
            // in any template stops the method before the writer is created.
            Environment environment = this.environmentFactory.createEnvironment(vmProperties, environmentProperties);
            // The writer is selected by the output directory and vmProperties.getArch(), so
            // vmProperties must not be null at this point.
            EnvironmentWriter environmentWriter = this.environmentWriterFactory.createEnvironmentWriter(outputDir, vmProperties.getArch());
            
            environmentWriter.writeEnvironment(environment);
        }
        catch (IOException e) {
            // IOException from the handler or the writer is wrapped; unchecked exceptions such as
            // IllegalStateException are not caught and pass through unchanged.
            throw new EnvironmentApplicationFailedException(e);
        }
        catch (PropertyPlaceholderResolutionFailedException e) {
            // This is thrown when an interactive prompt fails to read a value.
            throw new EnvironmentApplicationFailedException(e);
        }
    }

	/**
     * {@inheritDoc}
     */
	@Override
	public void setBackupRestoreProcessor(BackupRestoreProcessor backupRestoreProcessor) {
		// nothing to do
	}
    
}
