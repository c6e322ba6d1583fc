package com.velrerix.tcruntime.instance.internal.environment;

import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreProcessor;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.templates.VmProperties;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Interface to be implemented by classes that apply an environment using the specified inputs.
 */
public interface EnvironmentApplicator {

    /**
     * Applies an environment to the output directory.
     * 
     * @param outputDir the output directory to apply the environment to
     * @param vmProperties the JVM properties file
     * @param templatesToApply the list of {@link Template}s used to apply the updates to the environment
     * @param defaultProperties a default {@link Properties} that will be used for placeholders
     * @param userProvidedProperties user provided properties
     * @param propertyPlaceholderOriginApplier the object responsible for updating the origins of the properties
     * @param interactive whether or not the user is in interactive mode
     * @throws EnvironmentApplicationFailedException if applying the environment fails
     */
    void applyEnvironment(File outputDir, VmProperties vmProperties, List<Template> templatesToApply, 
            Properties defaultProperties, Properties userProvidedProperties,
            PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier,
            boolean interactive)
        throws EnvironmentApplicationFailedException;
    
    /**
     * Sets the {@link BackupRestoreProcessor} instance.
     * 
     * @param backupRestoreProcessor the {@link BackupRestoreProcessor} instance
     */
    void setBackupRestoreProcessor(BackupRestoreProcessor backupRestoreProcessor);
    
}
