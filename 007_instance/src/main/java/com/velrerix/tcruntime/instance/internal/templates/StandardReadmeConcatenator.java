package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.io.IOException;

import com.velrerix.tcruntime.instance.internal.util.FileUtils;

/**
 * Adds each applied template to the instance's README.txt: a {@code Template: <name>} line and the
 * template's own README.
 */
public final class StandardReadmeConcatenator {

    public void concatenate(Template template, File outputDirectory) throws IOException {
        StringBuilder text = new StringBuilder(String.format("Template: %s%n", template.getName()));
        if (template.getReadme().isFile()) {
            text.append(FileUtils.readFile(template.getReadme())).append(String.format("%n"));
        }
        FileUtils.writeFile(text.toString(), new File(outputDirectory, "README.txt"), true);
    }
}
