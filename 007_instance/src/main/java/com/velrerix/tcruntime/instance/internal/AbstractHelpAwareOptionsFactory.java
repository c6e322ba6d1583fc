/*
 * Builds commons-cli Options for a command. Each call to create returns a new set holding a
 * -h/--help flag that takes no argument, with the constructor's command name in its description.
 */
package com.velrerix.tcruntime.instance.internal;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The options of a command, starting with {@code -h, --help}.
 */
public abstract class AbstractHelpAwareOptionsFactory {

    private final String commandName;

    protected AbstractHelpAwareOptionsFactory(String commandName) {
        this.commandName = commandName;
    }

    public Options create() {
        Options options = new Options();
        options.addOption(new Option("h", "help", false, String.format("Displays the usage of the %s command", commandName)));
        return options;
    }
}
