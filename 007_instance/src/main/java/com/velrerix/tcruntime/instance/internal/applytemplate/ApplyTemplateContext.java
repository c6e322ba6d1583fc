/*
 * Holds the parsed apply-template arguments in fields that are never reassigned. On top of the
 * fields of AbstractTemplateContext, it adds two flags: whether a template already listed in the
 * instance README may be applied again, and whether unresolved property placeholders are ignored.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.templates.AbstractTemplateContext;

import java.io.File;
import java.util.List;
import java.util.Properties;

final class ApplyTemplateContext extends AbstractTemplateContext {

    ApplyTemplateContext(String instanceName,
 File instanceDirectory,
 boolean interactive,
 List<File> propertiesFiles,
 Properties properties,
 List<String> templateNames,
 boolean overrideDuplicateTemplates,
 boolean ignoreMissingPropertyPlaceholders) {

        // The template names go to the superclass, which provides getTemplates. The executor uses
        // only the first entry of that list.
        super(instanceName, instanceDirectory, interactive, propertiesFiles, properties,
                templateNames);
        this.overrideDuplicateTemplates = overrideDuplicateTemplates;
        this.ignoreMissingPropertyPlaceholders = ignoreMissingPropertyPlaceholders;
    }

    /**
     * When true, the executor skips the README check entirely.
     */
    public boolean getOverrideDuplicateTemplates() {
        return overrideDuplicateTemplates;
    }

    /**
     * The executor passes this value to the template applicator before anything is applied.
     */
    public boolean getIgnoreMissingPropertyPlaceholders() {
        return ignoreMissingPropertyPlaceholders;
    }


    private final boolean overrideDuplicateTemplates;
    private final boolean ignoreMissingPropertyPlaceholders;
}
