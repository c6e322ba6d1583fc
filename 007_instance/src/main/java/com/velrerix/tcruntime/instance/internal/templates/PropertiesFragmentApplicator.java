/*
 * Applies fragments whose target path ends in .properties by merging them into the matching file
 * under the output directory. Each fragment's text is tagged with placeholder origins for the
 * template name and loses any add. prefix at the start of a line. The result is written to a
 * temporary file, which PropertiesConfigurationFragmentApplicator merges into the target. The
 * temporary file is deleted afterwards, with a console note if deletion fails.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;

public final class PropertiesFragmentApplicator implements FragmentApplicator {

    private static final String PROPERTIES_FILE_SUFFIX = ".properties";

    /**
     * MULTILINE makes the caret match at every line start, so add.foo=1 becomes foo=1 on any line,
     * while x.add.y=2 is left alone.
     */
    private static final Pattern KEYWORD_ADD = Pattern.compile("^add\\.", Pattern.MULTILINE);

    private final IndentingPrintStream out;

    public PropertiesFragmentApplicator(IndentingPrintStream out) {
        this.out = out;
    }

    public boolean canApply(Fragment fragment) {
        // Case-sensitive suffix check, so a target ending in .PROPERTIES is not handled here.
        return fragment.getTargetPath().endsWith(PROPERTIES_FILE_SUFFIX);
    }

    public void applyFragment(Fragment fragment, String templateName, File outputDirectory,
        PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier) throws FragmentApplicationFailedException {

        this.out.println(String.format("Applying fragment '%s' to '%s'", fragment.getFragment().getName(),
            fragment.getTargetPath()));

        File tempFragmentFile = null;

        try {
            // The temp file is created afresh under a unique name ending in the fragment's name, in
            // the shared temp directory, or in the output directory when java.io.tmpdir is unset.
            tempFragmentFile = Files.createTempFile(Paths.get(System.getProperty("java.io.tmpdir",
                outputDirectory.getAbsolutePath())), "fragment", "-" + fragment.getFragment().getName()).toFile();
            File targetFile = new File(outputDirectory, fragment.getTargetPath());
            String fileInput = FileUtils.readFile(fragment.getFragment());
            fileInput = propertyPlaceholderOriginApplier.applyOriginToPlaceholders(fileInput, templateName);

            // Stripping happens after origins are applied, so the origin applier sees the keys
            // still carrying their add. prefix.
            fileInput = KEYWORD_ADD.matcher(fileInput).replaceAll("");

            FileUtils.writeFile(String.format("%n%s", fileInput), tempFragmentFile, false);

            PropertiesConfigurationFragmentApplicator.applyFragmentToTargetFile(tempFragmentFile, targetFile, out);

        } catch (IOException e) {
            throw new FragmentApplicationFailedException(e);
        } catch (ConfigurationException e) {
            throw new FragmentApplicationFailedException(e);
        } finally {
            // Runs on success and failure alike. The reference stays null when creating the
            // temporary file itself failed, and then nothing is deleted.
            if (tempFragmentFile != null && !tempFragmentFile.delete()) {
                out.println(String.format("Unable to delete temporary file %s", tempFragmentFile));
            }
        }
    }

}
