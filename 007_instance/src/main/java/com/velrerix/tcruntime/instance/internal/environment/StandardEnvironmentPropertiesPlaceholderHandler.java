/*
 * Loads a template's environment properties after qualifying and then replacing its placeholders.
 * The file's text first goes through the origin applier with the template's name. It then goes
 * through the replacer, whose resolver looks values up in a source built over the default and
 * user-provided properties. Only the substituted text is parsed as Properties.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.properties.PropertiesSourceFactory;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderOriginApplier;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolutionFailedException;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolver;
import com.velrerix.tcruntime.instance.internal.templates.Template;
import com.velrerix.tcruntime.instance.internal.util.FileUtils;

/**
 * Reads a template's environment properties (its {@code environment.properties}) with their
 * placeholders replaced, the user's properties coming before the default ones.
 */
public final class StandardEnvironmentPropertiesPlaceholderHandler implements EnvironmentPropertiesPlaceholderHandler {

    private final PropertiesSourceFactory propertiesSourceFactory;
    private final PropertyPlaceholderReplacer propertyPlaceholderReplacer;
    private final PropertyPlaceholderResolver propertyPlaceholderResolver;

    public StandardEnvironmentPropertiesPlaceholderHandler(PropertiesSourceFactory propertiesSourceFactory,
            PropertyPlaceholderReplacer propertyPlaceholderReplacer, PropertyPlaceholderResolver propertyPlaceholderResolver) {
        this.propertiesSourceFactory = propertiesSourceFactory;
        this.propertyPlaceholderReplacer = propertyPlaceholderReplacer;
        this.propertyPlaceholderResolver = propertyPlaceholderResolver;
    }

    @Override
    public Properties resolveAndReplacePropertiesPlaceholders(Template template, Properties defaultProperties,
            Properties userProvidedProperties, PropertyPlaceholderOriginApplier propertyPlaceholderOriginApplier, boolean interactive)
            throws IOException, PropertyPlaceholderResolutionFailedException {
        Properties environment = new Properties();
        File file = template.getEnvironmentProperties();
        // A template without the file yields empty Properties rather than an error.
        if (file.isFile()) {
            // Qualifying must come before replacement, so that each placeholder is looked up under
            // the name the applier gives it for this template.
            String text = propertyPlaceholderOriginApplier.applyOriginToPlaceholders(FileUtils.readFile(file), template.getName());
            // Defaults come first and user properties second; the shown source keeps the last
            // value found, so user values override defaults. Passing null means the substituted
            // names are not recorded. Substitution happens before parsing, so characters in a
            // value that are special to the properties format are parsed as file syntax.
            environment.load(new StringReader(propertyPlaceholderReplacer.replacePropertyPlaceholders(text, propertyPlaceholderResolver,
                    propertiesSourceFactory.createPropertiesSource(Arrays.asList(defaultProperties, userProvidedProperties), interactive),
                    null)));
        }
        return environment;
    }
}
