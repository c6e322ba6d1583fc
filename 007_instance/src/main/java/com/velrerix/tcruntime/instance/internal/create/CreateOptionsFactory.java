/*
 * Adds the create command's options to the base set supplied by the help-aware parent. Each option
 * is assembled through the commons-cli OptionBuilder, which keeps its settings in static state
 * until create() consumes and resets them. Each withX and hasArg sequence must therefore end with
 * its own create() call before the next option starts, and two threads must not build options at
 * once. Options built with create() have only a long name, while those built with create(SHORT)
 * also get a one-letter alias.
 */
package com.velrerix.tcruntime.instance.internal.create;

import com.velrerix.tcruntime.instance.internal.AbstractHelpAwareOptionsFactory;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

final class CreateOptionsFactory extends AbstractHelpAwareOptionsFactory {

    /**
     * These names are package-visible, so the same strings can be used when reading the parsed
     * command line.
     */
    static final String FORCE_LONG = "force";

    static final String INSTANCE_DIRECTORY_SHORT = "i";

    static final String INSTANCE_DIRECTORY_LONG = "instance-directory";

    static final String INTERACTIVE_LONG = "interactive";

    static final String JAVA_HOME_LONG = "java-home";

    static final String LAYOUT_LONG = "layout";

    static final String PROPERTIES_FILE_SHORT = "f";

    static final String PROPERTIES_FILE_LONG = "properties-file";

    static final String PROPERTY_LONG = "property";

    static final String PROPERTY_SHORT = "p";

    static final String TEMPLATE_SHORT = "t";

    static final String TEMPLATE_LONG = "template";

    static final String VERSION_SHORT = "v";

    static final String VERSION_LONG = "version";

    public CreateOptionsFactory(String commandName) {
        super(commandName);
    }

    public Options create() {

        Options options = super.create();

        // Takes no argument, so its presence alone sets the flag.
        OptionBuilder.withLongOpt(FORCE_LONG);
        OptionBuilder.withDescription("Forces creation of the instance even if it already exists");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(INSTANCE_DIRECTORY_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        // Defaults mentioned in these descriptions are help text only; nothing here sets a default
        // value.
        OptionBuilder.withDescription("Specifies the directory that contains the instance. The default is the current working directory.");
        options.addOption(OptionBuilder.create(INSTANCE_DIRECTORY_SHORT));

        OptionBuilder.withLongOpt(INTERACTIVE_LONG);
        OptionBuilder.withDescription("Creates the instance interactively, prompting the user for configuration");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(JAVA_HOME_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        OptionBuilder.withDescription("Specifies the JAVA_HOME to be used at runtime by the instance");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(LAYOUT_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("layout-type");
        OptionBuilder.withDescription("Specifies the layout of the instance's configuration and Tomcat binaries. Must be either separate or combined. Default is separate.");
        options.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt(PROPERTIES_FILE_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        // The option may be repeated, and commons-cli then keeps every value given for it.
        OptionBuilder.withDescription("Specifies the properties file from which configuration will be read. May be used multiple times. Values specified via --property take precedence.");
        options.addOption(OptionBuilder.create(PROPERTIES_FILE_SHORT));

        OptionBuilder.withLongOpt(PROPERTY_LONG);
        // hasArgs(2) together with the default '=' value separator splits each occurrence into two
        // values. For example, -p web.port=8080 yields web.port and 8080.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withArgName("template.key=value");
        OptionBuilder.withDescription("Specifies a configuration property. May be used multiple times. Where 'template' is the name of the template requiring the property, 'key' is the property key name, and 'value' is the value to be set.");
        options.addOption(OptionBuilder.create(PROPERTY_SHORT));

        OptionBuilder.withLongOpt(TEMPLATE_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("name");
        OptionBuilder.withDescription("Specifies a template to use when creating the instance. May be used multiple times.");
        options.addOption(OptionBuilder.create(TEMPLATE_SHORT));

        // Version and template values are not checked here. CreateContextValidator compares them
        // against the installed sets.
        OptionBuilder.withLongOpt(VERSION_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ver");
        OptionBuilder.withDescription("Specifies the version of Tomcat to be used by the instance. Omitting this option causes the instance to use the latest available version.");
        options.addOption(OptionBuilder.create(VERSION_SHORT));

        return options;
    }

}
