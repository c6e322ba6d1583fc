/*
 * Declares the command-line options of the apply-template command on top of the help-aware base
 * set. Each option is built through the static commons-cli OptionBuilder, whose with* calls
 * accumulate settings that create() consumes and then resets. Every option's calls must therefore
 * form one unbroken group ending in addOption. The name constants are shared with
 * ApplyTemplateContextFactory, which reads the parsed values back under them.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.AbstractHelpAwareOptionsFactory;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

final class ApplyTemplateOptionsFactory extends AbstractHelpAwareOptionsFactory {

    /**
     * Short names go to OptionBuilder.create(String), and long names to withLongOpt.
     */
    static final String INSTANCE_DIRECTORY_SHORT = "i";

    static final String INSTANCE_DIRECTORY_LONG = "instance-directory";

    /**
     * The interactive, override and ignore flags have no short form, so their long names are the
     * only lookup keys.
     */
    static final String INTERACTIVE_LONG = "interactive";

    static final String TEMPLATE_SHORT = "t";

    static final String TEMPLATE_LONG = "template";

    static final String PROPERTIES_FILE_SHORT = "f";

    static final String PROPERTIES_FILE_LONG = "properties-file";

    static final String PROPERTY_LONG = "property";

    static final String PROPERTY_SHORT = "p";

    static final String OVERRIDE_TEMPLATE_LONG = "override-duplicate-template";

    static final String IGNORE_MISSING_PROPERTY_PLACEHOLDERS_LONG = "ignore-missing-property-placeholders";

    ApplyTemplateOptionsFactory(String commandName) {
        super(commandName);
    }

    /**
     * Silences warnings about reaching OptionBuilder's static methods.
     */
    @SuppressWarnings({ "static-access" })
    public Options create() {
        Options options = super.create();

        OptionBuilder.withLongOpt(INSTANCE_DIRECTORY_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        OptionBuilder.withDescription("Specifies the directory that contains the instance. The default is the current working directory.");
        // Registered as -i/--instance-directory; a lookup under "i" also matches the long form.
        options.addOption(OptionBuilder.create(INSTANCE_DIRECTORY_SHORT));

        OptionBuilder.withLongOpt(INTERACTIVE_LONG);
        OptionBuilder.withDescription("Applies the template interactively, prompting the user for configuration");
        // create() without an argument yields an option known only by its long name, taking no
        // value.
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(OVERRIDE_TEMPLATE_LONG);
        OptionBuilder.withDescription("Overrides the limitation on duplicate templates being applied.");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(IGNORE_MISSING_PROPERTY_PLACEHOLDERS_LONG);
        OptionBuilder.withDescription("Ignores forcing replacement of any property placeholders without a value and leaves them as placeholders.");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(PROPERTIES_FILE_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        OptionBuilder
            .withDescription("Specifies the properties file from which configuration will be read. Values specified via --property take precedence.");
        // May be repeated; the context factory keeps every given file that exists.
        options.addOption(OptionBuilder.create(PROPERTIES_FILE_SHORT));

        OptionBuilder.withLongOpt(PROPERTY_LONG);
        // Two values split at the default '=' separator, so "--property example.port=8080" gives
        // key "example.port" and value "8080".
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withArgName("template.key=value");
        OptionBuilder
            .withDescription("Specifies a configuration property. May be used multiple times. Where 'template' is the name of the template requiring the property, 'key' is the property key name, and 'value' is the value to be set.");
        options.addOption(OptionBuilder.create(PROPERTY_SHORT));

        OptionBuilder.withLongOpt(TEMPLATE_LONG);
        OptionBuilder.hasArg();
        // Parsing fails without -t/--template, and the context factory turns that failure into a
        // UsageException.
        OptionBuilder.isRequired();
        OptionBuilder.withArgName("name");
        OptionBuilder.withDescription("Specifies the name of the template to be applied to the instance.");
        options.addOption(OptionBuilder.create(TEMPLATE_SHORT));

        return options;
    }
}
