/*
 * Builds a Templates from a directory's immediate subdirectories, keyed by subdirectory name. A
 * missing or unreadable directory yields an empty Templates because listFiles then returns null.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Each subdirectory of the templates directory is a template of that name.
 */
public final class StandardTemplatesFactory implements TemplatesFactory {

    @Override
    public Templates create(File templatesDirectory) {
        Map<String, Template> templates = new HashMap<String, Template>();
        // Plain files at this level are skipped by the filter.
        File[] directories = templatesDirectory.listFiles(File::isDirectory);
        if (directories != null) {
            for (File directory : directories) {
                templates.put(directory.getName(), new Template(directory.getName(), directory));
            }
        }
        return new Templates(templates);
    }
}
