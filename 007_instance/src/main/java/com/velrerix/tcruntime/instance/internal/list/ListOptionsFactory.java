/*
 * Builds the list command's options on top of the help-aware base set: -i/--instance-directory,
 * which takes one dir argument, and the -v/--verbose flag. ListContextFactory reads values by
 * these same short names.
 */
package com.velrerix.tcruntime.instance.internal.list;

import com.velrerix.tcruntime.instance.internal.AbstractHelpAwareOptionsFactory;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

final class ListOptionsFactory extends AbstractHelpAwareOptionsFactory {

    static final String INSTANCE_DIRECTORY_SHORT = "i";

    static final String INSTANCE_DIRECTORY_LONG = "instance-directory";

    static final String VERBOSE_SHORT = "v";

    static final String VERBOSE_LONG = "verbose";

    ListOptionsFactory(String commandName) {
        super(commandName);
    }

    public Options create() {
        Options options = super.create();

        // OptionBuilder keeps its settings in static state until create() is called, so each
        // sequence of calls must end in create before the next option begins.
        OptionBuilder.withLongOpt(INSTANCE_DIRECTORY_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        OptionBuilder.withDescription("Specifies the directory to examine when listing instances. The default is the current working directory.");
        options.addOption(OptionBuilder.create(INSTANCE_DIRECTORY_SHORT));
        
        OptionBuilder.withLongOpt(VERBOSE_LONG);
        OptionBuilder.withDescription("Provides more details about the instances in the list.");
        options.addOption(OptionBuilder.create(VERBOSE_SHORT));
        
        return options;
    }

}
