/*
 * Checks a create context before anything is created, throwing a ValidationException with a
 * formatted message at the first rule that fails. The checks run in a fixed order. The version is
 * checked before the templates, so templates are only ever compared against a valid version: the
 * requested one, or the default chosen by getVersion. Most checks apply only when the context
 * reports the value as present. The instance-name check and the existing-directory check always
 * run.
 */
package com.velrerix.tcruntime.instance.internal.create;

import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.ValidationException;
import com.velrerix.tcruntime.instance.internal.templates.Templates;
import com.velrerix.tcruntime.instance.internal.util.StringUtils;
import com.velrerix.tcruntime.instance.internal.versions.Versions;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

final class CreateContextValidator implements ContextValidator<AbstractCreateContext> {

    private static final String INSTANCE_ALREADY_EXISTS_MESSAGE = "The instance '%s' already exists in directory '%s'. Specify --force to overwrite an existing instance.";

    private static final String INSTANCE_DIRECTORY_MESSAGE = "Instance directory '%s' does not exist";

    static final String INSTANCE_NAME_MESSAGE = "Instance name '%s' is not a valid name. "
            + "Instance names should contain only alpha-numeric characters, an underscore(_), or dash (-). "
            + "It should not begin or end with a period(.) nor begin with an underscore(_) or dash(-).";

    private static final String JAVA_HOME_MESSAGE = "JAVA_HOME directory '%s' does not exist";

    private static final String LAYOUT_MESSAGE = "'%s' is not a valid layout. Valid layouts are: %s.";

    /**
     * Pattern.matches needs the whole name to match, so each alternative pads its test with .* on
     * the open side.
     */
    private static final String PATTERN_END_EXCLUSIONS = "(.*[\\.]$)";

    private static final String PATTERN_NO_META_CHARACTERS = "\\[\\\\\\^\\$\\|\\?\\*\\+\\(\\)\\]].*";

    /**
     * This constant opens a character class that PATTERN_NO_META_CHARACTERS closes, so the two are
     * valid only when concatenated in that order. Together they match any name containing
     * whitespace, one of the listed symbols, or a regex metacharacter such as [, * or a backslash.
     */
    private static final String PATTERN_NO_SYMBOLS = ".*[\\s\\!@#%&=~`<>:;/={},\"'";

    private static final String PATTERN_START_EXCLUSIONS = "(^[_\\-\\.].*)";

    private static final String PROPERTIES_FILE_MESSAGE = "Properties file '%s' does not exist";

    private static final String TEMPLATES_MESSAGE = "Template '%s' is not a valid template. Please select from the following:\r%n %s";

    /**
     * Layout is compared with exact, case-sensitive List.contains, so Separate is rejected. The
     * message prints the list as [separate, combined].
     */
    private static final List<String> VALID_LAYOUTS = Arrays.asList("separate", "combined");

    private static final String VERSION_MESSAGE = "Version '%s' is not a valid version. Please select from the following: %s.";

    private final Templates templates;

    private final Versions versions;

    CreateContextValidator(Templates templates, Versions versions) {
        this.templates = templates;
        this.versions = versions;
    }

    /**
     * Each check throws on failure, so a context that passes all seven simply returns and only the
     * first problem is ever reported.
     */
    public void validate(AbstractCreateContext context) throws ValidationException {

        validateInstanceName(context);
        validateInstanceDirectory(context);
        validateJavaHome(context);
        validateLayout(context);
        validatePropertiesFiles(context);
        validateVersion(context);
        validateTemplates(context);
    }

    private void validateInstanceDirectory(AbstractCreateContext context) throws ValidationException {
        if (context.hasInstanceDirectory()) {
            File instanceDirectory = context.getInstanceDirectory();
            if (!instanceDirectory.exists()) {
                String message = String.format(INSTANCE_DIRECTORY_MESSAGE, instanceDirectory.getAbsolutePath());
                throw new ValidationException(message);
            }
        }

        // Whether or not an instance directory was given, the resolved target directory must not
        // already exist unless force is set.
        File directoryForInstance = CreateUtils.getDirectoryForInstance(context);

        if (directoryForInstance.exists() && !context.getForce()) {
            String message = String.format(INSTANCE_ALREADY_EXISTS_MESSAGE, context.getInstanceName(),
                    directoryForInstance.getAbsoluteFile());
            throw new ValidationException(message);
        }
    }

    private void validateInstanceName(AbstractCreateContext context) throws ValidationException {
        // Rejects names starting with _, - or ., ending with ., or containing whitespace, symbols or regex metacharacters
        if (Pattern.matches(PATTERN_START_EXCLUSIONS + "|" + PATTERN_END_EXCLUSIONS + "|" + PATTERN_NO_SYMBOLS + PATTERN_NO_META_CHARACTERS, context.getInstanceName())) {
            String message = String.format(INSTANCE_NAME_MESSAGE, context.getInstanceName());
            throw new ValidationException(message);
        }
    }

    private void validateJavaHome(AbstractCreateContext context) throws ValidationException {
        if (context.hasJavaHome()) {
            File javaHome = context.getJavaHome();
            if (!javaHome.exists()) {
                String message = String.format(JAVA_HOME_MESSAGE, javaHome.getAbsolutePath());
                throw new ValidationException(message);
            }
        }
    }

    private void validateLayout(AbstractCreateContext context) throws ValidationException {
        if (context.hasLayout()) {
            if (!VALID_LAYOUTS.contains(context.getLayout())) {
                String message = String.format(LAYOUT_MESSAGE, context.getLayout(), VALID_LAYOUTS);
                throw new ValidationException(message);
            }
        }
    }

    private void validatePropertiesFiles(AbstractCreateContext context) throws ValidationException {
        if (context.hasPropertiesFiles()) {
            List<File> propertiesFiles = context.getPropertiesFiles();

            // Files are checked in the given order, and only the first missing one is reported.
            for (File propertiesFile : propertiesFiles) {
                if (!propertiesFile.exists()) {
                    String message = String.format(PROPERTIES_FILE_MESSAGE, propertiesFile.getAbsolutePath());
                    throw new ValidationException(message);
                }
            }
        }
    }

    private void validateTemplates(AbstractCreateContext context) throws ValidationException {
        if (context.hasTemplates()) {
            for (String template : context.getTemplates()) {
                // getVersion is re-evaluated for each template. The valid-template list in the
                // message is for that same version, joined by StringUtils.makeList with the " * "
                // marker.
                if (!this.templates.isValidTemplate(template, getVersion(context, versions))) {
                    String message = String.format(TEMPLATES_MESSAGE, template,
                                                   StringUtils.makeList(this.templates.getValidTemplates(getVersion(context, versions)), " * "));
                    throw new ValidationException(message);
                }
            }
        }
    }

    private void validateVersion(AbstractCreateContext context) throws ValidationException {
        if (context.hasVersion()) {
            String version = context.getVersion();
            // The message includes getValidVersions() rendered through %s.
            if (!versions.isValidVersion(version)) {
                String message = String.format(VERSION_MESSAGE, version, versions.getValidVersions());
                throw new ValidationException(message);
            }
        }
    }

    /**
     * Used when no version was requested: returns the latest version reported for major "7", or
     * the overall latest version if that lookup returns null.
     */
    static String getVersion(final AbstractCreateContext context, final Versions versions) {
	if(context.hasVersion()) {
	    return context.getVersion();
	} else {
	    final String version = versions.getLatestMajorVersion("7");
	    if (version == null) {
		return versions.getLatestVersion();
	    } else {
		return version;
	    }
	}
    }
}
