/*
 * Defines the get-template command-line options on top of the help-aware base set: two flags that
 * say whether the location is a URL or a local file, and two valued options for the credentials of
 * an authenticated URL. The name constants are shared with the context, which reads the parsed
 * flags and values through them.
 */
package com.velrerix.tcruntime.instance.internal.gettemplate;

import com.velrerix.tcruntime.instance.internal.AbstractHelpAwareOptionsFactory;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

final class GetTemplateOptionsFactory extends AbstractHelpAwareOptionsFactory {

    static final String TEMPLATE_SHORT = "u";

    static final String TEMPLATE_FILE_SHORT = "f";

    static final String TEMPLATE_LONG = "url";

    static final String TEMPLATE_FILE_LONG = "file";

    static final String TEMPLATE_URL_USERNAME_SHORT = "U";

    static final String TEMPLATE_URL_USERNAME_LONG = "username";

    static final String TEMPLATE_URL_PASSWORD_SHORT = "p";

    static final String TEMPLATE_URL_PASSWORD_LONG = "password";

    GetTemplateOptionsFactory(String commandName) {
        super(commandName);
    }

    public Options create() {
        Options options = super.create();
        // OptionBuilder keeps its settings in static state until create is called, so each
        // option's calls must run in sequence with nothing else using the builder in between;
        // create then resets it for the next option.
        OptionBuilder.withLongOpt(TEMPLATE_LONG);
        OptionBuilder
                .withDescription("Designate the source template location as a URL [default]. Supports http or https URLs.");
        options.addOption(OptionBuilder.create(TEMPLATE_SHORT));

        OptionBuilder.withLongOpt(TEMPLATE_FILE_LONG);
        OptionBuilder.withDescription("Designate the source template location as a local file path.");
        options.addOption(OptionBuilder.create(TEMPLATE_FILE_SHORT));

        OptionBuilder.withLongOpt(TEMPLATE_URL_USERNAME_LONG);
        OptionBuilder.withDescription("Username to use with an authenticated URL.");
        // Unlike the two location flags, username and password each take one argument.
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("username");
        options.addOption(OptionBuilder.create(TEMPLATE_URL_USERNAME_SHORT));

        OptionBuilder.withLongOpt(TEMPLATE_URL_PASSWORD_LONG);
        OptionBuilder
                .withDescription("Password to use with an authenticated URL. If this option is omitted and username is specified then you will be prompted to enter password.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("password");
        options.addOption(OptionBuilder.create(TEMPLATE_URL_PASSWORD_SHORT));

        return options;
    }

}
