package com.velrerix.tcruntime.instance.internal.templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@code Templates} represents all types of templates that may appear in the instance-template, as well as those
 * available for different versions of Tomcat (some templates are only available with some versions of Tomcat).
 */
public final class Templates {

    private static final String BASE_TEMPLATE = "base";

    /**
     * Pattern matching templates that are tagged with a particular version of Tomcat, e.g. {@code foo-tomcat-8}
     */
    private static final Pattern TOMCAT_SPECIFIC_TEMPLATE_PATTERN = Pattern.compile("(.*)-tomcat-([\\d])");
    /**
     * Only the leading digit before the first dot is captured, so "8.0.30" yields major version
     * "8"; a bare "8" with no dot does not match at all.
     */
    private static final Pattern TOMCAT_MAJOR_VERSION_PATTERN = Pattern.compile("([0-9])\\..*");

    /**
     * Templates that contain fragments for any version of a major version of Tomcat.
     */
    private final Map<String, Template> commonTemplates;

    /**
     * Templates that contain fragments for only a certain version of Tomcat 8.
     */
    private final Map<String, Template> tomcat8Templates;

    /**
     * Templates that contain fragments for only a certain version of Tomcat 7.
     */
    private final Map<String, Template> tomcat7Templates;

    /**
     * Constructs a new {@code Templates} from the specified templates.
     *
     * @param instanceTemplates A {@link Map} containing the template information for a whole instance template. The
     *        map is keyed by the name of the various templates, and these names may refer to Tomcat-specific
     *        templates - for example, {@code http-tomcat-8} refers to a template that contains information
     *        for the HTTP-related macros for Tomcat 8.
     */
    public Templates(final Map<String, Template> instanceTemplates) {
        commonTemplates = new HashMap<String, Template>();
        tomcat8Templates = new HashMap<String, Template>();
        tomcat7Templates = new HashMap<String, Template>();

        // parse out the templates into buckets corresponding to whether they are specific to a certain Tomcat version
        final Iterator<Entry<String, Template>> entryIterator = instanceTemplates.entrySet().iterator();
        while (entryIterator.hasNext()) {
            final Entry<String, Template> entry = entryIterator.next();
            final String templateName = entry.getKey();

            // find() rather than matches() is used, but the greedy "(.*)" still takes everything
            // up to the last "-tomcat-N", so "http-tomcat-8" files under "http" and "-tomcat-8"
            // alone files under the empty name.
            final Matcher tomcatSpecificMatcher = TOMCAT_SPECIFIC_TEMPLATE_PATTERN.matcher(templateName);
            if (tomcatSpecificMatcher.find()) {
                final String templateNameSansTomcat = tomcatSpecificMatcher.group(1);
                final String tomcatVersion = tomcatSpecificMatcher.group(2);

                Map<String, Template> tomcatSpecificBucket = null;
                if ("8".equals(tomcatVersion)) {
                    tomcatSpecificBucket = tomcat8Templates;
                } else if ("7".equals(tomcatVersion)) {
                    tomcatSpecificBucket = tomcat7Templates;
                } else {
                    // Any tagged version other than 7 or 8 aborts construction, so a new Tomcat
                    // major version needs a new bucket here and in both lookup methods.
                    throw new IllegalArgumentException(String.format("Cannot handle a template for tomcat version %s",
                            tomcatVersion));
                }
                // A later entry with the same stripped name replaces an earlier one in the bucket,
                // and the iteration order of the source map decides which survives.
                tomcatSpecificBucket.put(templateNameSansTomcat, entry.getValue());
            } else {
                // Names without a version tag land here untouched, so "base" is looked up under
                // that exact key.
                commonTemplates.put(templateName, entry.getValue());
            }
        }
    }

    /**
     * @param templateName the template to check
     * @param tomcatVersion the version of Tomcat for which the given template must be checked
     * @return {@code true} if {@code templateName} can be installed in an instance created with Tomcat
     *         {@code tomcatVersion}
     */
    public boolean isValidTemplate(final String templateName, final String tomcatVersion) {
        return getValidTemplates(tomcatVersion).contains(templateName);
    }

    /**
     * @param tomcatVersion Tomcat version
     * @return a set of strings, indicating all available templates for use by the specified version of Tomcat
     */
    public Set<String> getValidTemplates(final String tomcatVersion) {
        // A sorted set keeps the listing alphabetical, and a name present both as a common and a
        // version-specific template appears once.
        final SortedSet<String> templateNames = new TreeSet<String>();

        // first, add all the common templates; since they don't have a Tomcat-version suffix, they should be applied for
        // any tomcat version
        templateNames.addAll(commonTemplates.keySet());

        // parse out the major version of Tomcat
        final Matcher tomcatMajorVersionMatcher = TOMCAT_MAJOR_VERSION_PATTERN.matcher(tomcatVersion);
        // A version string with no leading "digit." prefix is not rejected; it silently gets only
        // the common templates.
        if (tomcatMajorVersionMatcher.find()) {
            final String tomcatMajorVersion = tomcatMajorVersionMatcher.group(1);

            // for the major version of tomcat, add all the templates corresponding to that version
            if ("8".equals(tomcatMajorVersion)) {
                templateNames.addAll(tomcat8Templates.keySet());
            } else if ("7".equals(tomcatMajorVersion)) {
                templateNames.addAll(tomcat7Templates.keySet());
            } else {
                // A recognised but unsupported major version, such as "6.0.1", fails here instead
                // of returning only the common templates.
                throw new IllegalArgumentException(String.format(
                        "Cannot handle a template requests for tomcat version %s", tomcatVersion));
            }
        }

        // return an unmodifiable copy
        return Collections.unmodifiableSortedSet(templateNames);
    }

    /**
     * @param tomcatVersion Tomcat version
     * @return a string listing all the templates for the given version of Tomcat, excluding the base template
     */
    public String getValidTemplatesString(final String tomcatVersion) {
        final StringBuilder templatesBuilder = new StringBuilder();
        final Iterator<String> templatesIterator = new TreeSet<String>(getValidTemplates(tomcatVersion)).iterator();
        while (templatesIterator.hasNext()) {
            final String template = templatesIterator.next();
            // The base template is always applied, so it is left out of the list offered to users;
            // for templates "base", "http" and "jmx" the result is "http, jmx".
            if (!BASE_TEMPLATE.equals(template)) {
                if (templatesBuilder.length() > 0) {
                    templatesBuilder.append(", ");
                }
                templatesBuilder.append(template);
            }
        }
        return templatesBuilder.toString();
    }

    /**
     * @param templateName An unqualified template name, e.g., {@code http}
     * @return The {@link Template} corresponding to {@code templateName} if and only if (1) {@code templateName} is
     *         shared across versions of Tomcat, and (2) {@code templateName} has a sub-directory in the templates
     *         directory; else {@code null}
     */
    public Template getTemplate(final String templateName) {
        return commonTemplates.get(templateName);
    }

    /**
     * @param templateName An unqualified template name, e.g., {@code http}
     * @param tomcatVersion The version of Tomcat for which we want to find a template matching {@code templateName}
     * @return A {@link List} containing the {@link Template} corresponding to {@code templateName} if and only if the
     *         named template can be enumerated for any version of Tomcat and has a sub-directory in the templates
     *         directory, as well as the {@link Template} for a version-specific template for {@code templateName} for
     *         {@code tomcatVersion}, if such a {@link Template} exists.
     */
    public List<Template> getTemplates(final String templateName, final String tomcatVersion) {
        final List<Template> templates = new ArrayList<Template>();

        // The common template comes first in the list, so callers applying them in order apply the
        // version-specific one on top of it.
        addTemplateIfNotNull(commonTemplates.get(templateName), templates);

        final Matcher tomcatMajorVersionMatcher = TOMCAT_MAJOR_VERSION_PATTERN.matcher(tomcatVersion);
        // As in getValidTemplates, an unparseable version returns only the common template,
        // possibly an empty list, instead of failing.
        if (tomcatMajorVersionMatcher.find()) {
            final String tomcatMajorVersion = tomcatMajorVersionMatcher.group(1);

            if ("8".equals(tomcatMajorVersion)) {
                addTemplateIfNotNull(tomcat8Templates.get(templateName), templates);
            } else if ("7".equals(tomcatMajorVersion)) {
                addTemplateIfNotNull(tomcat7Templates.get(templateName), templates);
            } else {
                throw new IllegalArgumentException(String.format(
                        "Cannot handle a template requests for tomcat version %s", tomcatVersion));
            }
        }
        return templates;
    }

    private void addTemplateIfNotNull(final Template template, final List<Template> templates) {
        if (template != null) {
            templates.add(template);
        }
    }

    /**
     * @return The {@link Template} for the {@code base} template.
     */
    public Template getBaseTemplate() {
        // Returns null when the instance template has no untagged "base" entry, even if a
        // version-tagged base exists.
        return commonTemplates.get(BASE_TEMPLATE);
    }

    /**
     * @return a {@link List} containing the {@link Template} for the {@code base} template, and the {@link Template}
     *         for a version-specific {@code base} template for {@code tomcatVersion}, if such a {@link Template}
     *         exists.
     */
    public List<Template> getBaseTemplates(final String tomcatVersion) {
        return getTemplates(BASE_TEMPLATE, tomcatVersion);
    }
}
