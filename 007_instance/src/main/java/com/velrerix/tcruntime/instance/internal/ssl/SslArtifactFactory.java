/*
 * Entry point for a template's SSL artifacts, called by StandardTemplateApplicator after a
 * template's files are copied and before its fragments are applied.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.io.File;

import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreProcessor;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.templates.Template;

/**
 * Makes the SSL artifacts a template asks for.
 */
public interface SslArtifactFactory {

    void createSslArtifacts(File outputDir, Template template, PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier,
            PropertiesSource propertiesSource) throws SslArtifactCreationFailedException;

    /**
     * StandardTemplateApplicator forwards its own processor here each time its processor is set.
     */
    void setBackupRestoreProcessor(BackupRestoreProcessor backupRestoreProcessor);
}
