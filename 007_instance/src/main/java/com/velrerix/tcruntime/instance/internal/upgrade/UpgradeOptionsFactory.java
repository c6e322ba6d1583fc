/*
 * Adds the command's two options to the help-aware option set: --instance-directory (-i), where an
 * upgraded copy goes, and --version (-v), the Tomcat version to pin.
 */
package com.velrerix.tcruntime.instance.internal.upgrade;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

import com.velrerix.tcruntime.instance.internal.AbstractHelpAwareOptionsFactory;

final class UpgradeOptionsFactory extends AbstractHelpAwareOptionsFactory {

    UpgradeOptionsFactory(String commandName) {
        super(commandName);
    }

    @Override
    public Options create() {
        // The base set already holds the help option; these two are added to it.
        Options options = super.create();

        // OptionBuilder keeps its settings in static fields until create(...) uses and resets
        // them, so each option's calls must run as one unbroken sequence.
        OptionBuilder.withLongOpt("instance-directory");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("dir");
        OptionBuilder.withDescription("Specifies the directory in which the upgraded copy of the instance is created. By default the instance is upgraded in place.");
        options.addOption(OptionBuilder.create("i"));

        OptionBuilder.withLongOpt("version");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ver");
        OptionBuilder.withDescription("Specifies the version of Tomcat the upgraded instance uses.");
        options.addOption(OptionBuilder.create("v"));

        return options;
    }
}
