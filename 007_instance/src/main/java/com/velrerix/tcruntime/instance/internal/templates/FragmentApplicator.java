package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;

import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;

/**
 * Applies the fragments of one kind to their target files.
 */
public interface FragmentApplicator {

    boolean canApply(Fragment fragment);

    void applyFragment(Fragment fragment, String templateName, File outputDirectory,
            PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier) throws FragmentApplicationFailedException;
}
