/*
 * Adds the instance-directory and version options, each taking one argument, to the help-aware
 * base options of modify-version.
 */
package com.velrerix.tcruntime.instance.internal.modifyversion;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import com.velrerix.tcruntime.instance.internal.AbstractHelpAwareOptionsFactory;

final class ModifyVersionOptionsFactory extends AbstractHelpAwareOptionsFactory {

    ModifyVersionOptionsFactory(String commandName) {
        super(commandName);
    }

    @Override
    public Options create() {
        // Building on the base options keeps any options the base class defines.
        Options options = super.create();

        // OptionBuilder holds its settings in static state until create is called. Each option's
        // calls must therefore run as an unbroken sequence ending in create, and concurrent use
        // would mix options together.
        OptionBuilder.withLongOpt("instance-directory");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        OptionBuilder.withDescription("Specifies the directory that contains the instance. The default is the current working directory.");
        options.addOption(OptionBuilder.create("i"));

        OptionBuilder.withLongOpt("version");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ver");
        OptionBuilder.withDescription("Specifies the version of Tomcat the instance uses. Omitting it makes the instance use the latest version available at startup.");
        options.addOption(OptionBuilder.create("v"));

        return options;
    }
}
