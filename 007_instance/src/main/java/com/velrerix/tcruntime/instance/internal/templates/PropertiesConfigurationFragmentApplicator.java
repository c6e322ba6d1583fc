/*
 * Static helper with no instances that loads a fragment and a target with Apache Commons
 * Configuration, copies every fragment key onto the target and saves the target in place.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * Merges the properties of a fragment file into a target properties file, keeping the target's
 * other lines and comments.
 */
final class PropertiesConfigurationFragmentApplicator {

    private PropertiesConfigurationFragmentApplicator() {
    }

    static void applyFragmentToTargetFile(File fragmentFile, File targetFile, IndentingPrintStream out) throws ConfigurationException {
        PropertiesConfiguration fragment = new PropertiesConfiguration();
        // Delimiter parsing is off on both sides, so a value like a,b stays one string instead of
        // becoming a list.
        fragment.setDelimiterParsingDisabled(true);
        fragment.load(fragmentFile);
        PropertiesConfiguration target = new PropertiesConfiguration();
        target.setDelimiterParsingDisabled(true);
        // A missing target starts empty, and save then creates it.
        if (targetFile.exists()) {
            target.load(targetFile);
        }
        for (Iterator<String> keys = fragment.getKeys(); keys.hasNext();) {
            String key = keys.next();
            target.setProperty(key, fragment.getProperty(key));
        }
        target.save(targetFile);
    }
}
