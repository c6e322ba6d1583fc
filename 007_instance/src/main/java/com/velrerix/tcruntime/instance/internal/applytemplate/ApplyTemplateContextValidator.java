/*
 * Checks a parsed ApplyTemplateContext before any template is applied, throwing
 * ValidationException with a user-facing message at the first failed check. validate runs the
 * checks in a fixed order. The explicit instance directory must exist, and the instance name must
 * be one that the Instances built for that directory accepts. At most one template may be named,
 * and it must be valid for the Tomcat version the instance uses. That version is read from the
 * instance's conf/tomcat.version file, falling back to the latest known version.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.ValidationException;
import com.velrerix.tcruntime.instance.internal.instances.Instances;
import com.velrerix.tcruntime.instance.internal.instances.InstancesFactory;
import com.velrerix.tcruntime.instance.internal.templates.Templates;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;
import com.velrerix.tcruntime.instance.internal.util.StringUtils;
import com.velrerix.tcruntime.instance.internal.versions.Versions;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApplyTemplateContextValidator implements ContextValidator<ApplyTemplateContext> {

    private static final String INSTANCE_DIRECTORY_MESSAGE = "Instance directory '%s' does not exist";

    private static final String INSTANCE_MESSAGE = "Instance '%s' is not a valid instance. Please select from the following: %s.";

    /**
     * The \r%n pair breaks the line before the bulleted list of valid templates built by
     * StringUtils.makeList.
     */
    private static final String TEMPLATES_MESSAGE = "Template '%s' is not a valid template. Please select from the following:\r%n %s";

    private static final String MULTIPLE_TEMPLATE_MESSAGE = "Multiple templates were specified. The apply-template option only allows one template to be applied to an instance per usage.";

    /**
     * Used to look up instances when the context names no directory of its own.
     */
    private final File defaultInstanceDirectory;

    private final InstancesFactory instancesFactory;

    private final Templates templates;

    private final Versions versions;

    ApplyTemplateContextValidator(File defaultInstanceDirectory, InstancesFactory instancesFactory, Templates templates, Versions versions) {
        this.defaultInstanceDirectory = defaultInstanceDirectory;
        this.instancesFactory = instancesFactory;
        this.templates = templates;
        this.versions = versions;
    }

    public void validate(ApplyTemplateContext context) throws ValidationException {
        // Checked first so that an instance name is never looked up under a directory that is
        // absent.
        validateInstanceDirectory(context);
        validateInstanceName(context);
        validateOnlyOneTemplate(context);
        // Runs after the single-template check, so only the first entry of the list needs to be
        // examined.
        validateTemplate(context);
    }

    private void validateOnlyOneTemplate(ApplyTemplateContext context) throws ValidationException {
        if (context.getTemplates().size() > 1) {
            throw new ValidationException(MULTIPLE_TEMPLATE_MESSAGE);
        }
    }

    private void validateInstanceDirectory(ApplyTemplateContext context) throws ValidationException {
        if (context.hasInstanceDirectory()) {
            File instanceDirectory = context.getInstanceDirectory();
            if (!instanceDirectory.exists()) {
                String message = String.format(INSTANCE_DIRECTORY_MESSAGE, instanceDirectory.getAbsolutePath());
                throw new ValidationException(message);
            }
        }
    }

    private void validateInstanceName(ApplyTemplateContext context) throws ValidationException {
        File instanceDirectory = context.hasInstanceDirectory() ? context.getInstanceDirectory() : this.defaultInstanceDirectory;
        Instances instances = this.instancesFactory.create(instanceDirectory);

        String instanceName = context.getInstanceName();
        if (!instances.isValidInstance(instanceName)) {
            // The message lists every instance name the Instances object reports as valid, so the
            // user can pick one.
            String message = String.format(INSTANCE_MESSAGE, instanceName, instances.getValidInstances());
            throw new ValidationException(message);
        }
    }

    private void validateTemplate(ApplyTemplateContext context) throws ValidationException {
        // Template validity depends on the version, so the version is resolved before the lookup.
        String version = getVersion(context);
        List<String> templateNames = context.getTemplates();
        if (!this.templates.isValidTemplate(templateNames.get(0), version)) {
            String message = String.format(TEMPLATES_MESSAGE, templateNames.get(0), StringUtils.makeList(this.templates.getValidTemplates(version), " * "));
            throw new ValidationException(message);
        }
    }

    private String getVersion(ApplyTemplateContext context) {
        // The instance path is the chosen directory joined with the instance name, e.g.
        // dir/myinst, under which conf/tomcat.version is sought.
        File directoryToInstance = new File(context.hasInstanceDirectory() ? context.getInstanceDirectory() : DirectoryUtils.getDefaultInstanceDirectory(),
            context.getInstanceName());
        File versionFile = new File(directoryToInstance, "conf/tomcat.version");
        String version = null;
        if (versionFile.isFile()) {
            String versionInFile = null;

            try {
                versionInFile = FileUtils.readFile(versionFile);
            } catch (IOException e) {
                // Swallow exception and drop through to null check.
            }

            if (versionInFile != null) {
                // The match starts at the first digits.digits.digits run and, because . stops at a
                // line break, runs to the end of that line: a file holding "7.0.42.A.RELEASE" and
                // a newline yields "7.0.42.A.RELEASE".
                Matcher versionMatcher = Pattern.compile("((\\d+)\\.(\\d+)\\.(\\d+).*)").matcher(versionInFile);
                if (versionMatcher.find()) {
                    version = versionMatcher.group();
                }
            }
        }

        if (version == null) {
            // Reached when the version file is missing, unreadable or holds no such version
            // pattern.
            version = this.versions.getLatestVersion();
        }
        return version;
    }
}
