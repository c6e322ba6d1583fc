/*
 * Holds the parsed arguments of one get-template invocation: the single positional location,
 * whether the file or URL flag was set, and an optional username and password. Parsing happens
 * once in the constructor, and the values cannot change afterwards. The executor reads the file
 * flag to choose between a local and a downloaded archive, and reads the credential accessors to
 * decide whether to prompt.
 */
package com.velrerix.tcruntime.instance.internal.gettemplate;

import com.velrerix.tcruntime.instance.internal.UsageException;

import org.apache.commons.cli.CommandLine;

final class GetTemplateContext {

    private final String templateLocation;

    private final boolean fileOption;

    private final boolean urlOption;

    private final String username;

    private final String password;

    GetTemplateContext(CommandLine commandLine) throws UsageException {
        this.templateLocation = getTemplateLocation(commandLine);
        // Each flag is checked by both its long and its short name.
        this.fileOption = commandLine.hasOption(GetTemplateOptionsFactory.TEMPLATE_FILE_LONG)
                || commandLine.hasOption(GetTemplateOptionsFactory.TEMPLATE_FILE_SHORT);
        this.urlOption = commandLine.hasOption(GetTemplateOptionsFactory.TEMPLATE_LONG)
                || commandLine.hasOption(GetTemplateOptionsFactory.TEMPLATE_SHORT);
        this.username = getUsername(commandLine);
        this.password = getPassword(commandLine);
    }

    private String getUsername(CommandLine commandLine) {
        // Looking up the short name also finds a value given as --username, since both names
        // belong to one option; when the option is absent the value is null, which hasUsername
        // reports as false.
        if (commandLine.hasOption(GetTemplateOptionsFactory.TEMPLATE_URL_USERNAME_SHORT)) {
            return commandLine.getOptionValue(GetTemplateOptionsFactory.TEMPLATE_URL_USERNAME_SHORT);
        }
        return null;
    }

    private String getPassword(CommandLine commandLine) {
        if (commandLine.hasOption(GetTemplateOptionsFactory.TEMPLATE_URL_PASSWORD_SHORT)) {
            return commandLine.getOptionValue(GetTemplateOptionsFactory.TEMPLATE_URL_PASSWORD_SHORT);
        }
        return null;
    }

    public boolean hasTemplateURL() {
        return urlOption;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean hasUsername() {
        return username != null;
    }

    public boolean hasPassword() {
        return password != null;
    }

    public boolean hasFileOption() {
        return fileOption;
    }

    public boolean hasTemplateLocation() {
        return templateLocation != null;
    }

    public String getTemplateLocation() {
        return templateLocation;
    }

    private static String getTemplateLocation(CommandLine commandLine) throws UsageException {
        String[] args = commandLine.getArgs();
        // Exactly one positional argument is required. For example, get-template -f a.zip b.zip
        // leaves two, because -f takes no value, and throws; giving no argument at all throws too.
        if (args.length != 1) {
            throw new UsageException();
        }
        return args[0];
    }
}
