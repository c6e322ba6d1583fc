package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.applytemplate.BackupRestoreProcessor;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;

/**
 * Applies templates to an instance.
 */
public interface TemplateApplicator {

    /**
     * Applies the templates in order, then the default connector template when the instance has no
     * connector. The properties are looked up in list order, a later one overriding an earlier one.
     */
    void applyTemplates(List<Template> templates, Template defaultConnectorTemplate, File outputDirectory,
            List<Properties> propertiesList, PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier, boolean interactive)
            throws TemplateApplicationFailedException, UnsupportedEncodingException;

    void setBackupRestoreProcessor(BackupRestoreProcessor backupRestoreProcessor);

    void setIgnoreMissingPropertyPlaceholders(boolean ignoreMissingPropertyPlaceholders);
}
