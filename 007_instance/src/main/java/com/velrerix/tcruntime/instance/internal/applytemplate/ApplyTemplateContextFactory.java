/*
 * Turns the raw apply-template command-line arguments into an ApplyTemplateContext. create parses
 * the arguments with a POSIX-style commons-cli parser against the option set given at
 * construction. Each private getter then reads one field from the parsed CommandLine, keyed by the
 * option names declared in ApplyTemplateOptionsFactory. Any parse failure, including a missing
 * required option, and any wrong count of positional arguments surface as a UsageException
 * carrying no detail.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.UsageException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

final class ApplyTemplateContextFactory implements ContextFactory<ApplyTemplateContext> {

    /**
     * Option set handed to the parser; it must declare the options whose names the getters below
     * query, since hasOption on an undeclared name finds nothing.
     */
    private final Options options;

    ApplyTemplateContextFactory(Options options) {
        this.options = options;
    }

    public ApplyTemplateContext create(String[] arguments) throws UsageException {
        CommandLine commandLine;

        try {
            commandLine = new PosixParser().parse(this.options, arguments);
        } catch (ParseException e) {
            throw new UsageException();
        }

        return new ApplyTemplateContext(getInstanceName(commandLine), getInstanceDirectory(commandLine), getInteractive(commandLine),
            getPropertiesFiles(commandLine), getProperties(commandLine), getTemplateNames(commandLine), getOverrideDuplicateTemplates(commandLine),
            getIgnoreMissingPropertyPlaceholders(commandLine));
    }

    /**
     * The instance name is the single leftover positional argument: "-t x myinst" yields "myinst",
     * while zero or two leftover arguments are rejected.
     */
    private String getInstanceName(CommandLine commandLine) throws UsageException {
        String[] args = commandLine.getArgs();
        if (args.length != 1) {
            throw new UsageException();
        } else {
            return args[0];
        }
    }

    private File getInstanceDirectory(CommandLine commandLine) {
        if (commandLine.hasOption(ApplyTemplateOptionsFactory.INSTANCE_DIRECTORY_SHORT)) {
            return new File(commandLine.getOptionValue(ApplyTemplateOptionsFactory.INSTANCE_DIRECTORY_SHORT));
        } else {
            // Null means the option was not given; the validator then falls back to its default
            // instance directory.
            return null;
        }
    }

    private boolean getInteractive(CommandLine commandLine) {
        // These flags have no short name, so they are looked up by their long name.
        return commandLine.hasOption(ApplyTemplateOptionsFactory.INTERACTIVE_LONG);
    }

    private boolean getOverrideDuplicateTemplates(CommandLine commandLine) {
        return commandLine.hasOption(ApplyTemplateOptionsFactory.OVERRIDE_TEMPLATE_LONG);
    }

    private boolean getIgnoreMissingPropertyPlaceholders(CommandLine commandLine) {
        return commandLine.hasOption(ApplyTemplateOptionsFactory.IGNORE_MISSING_PROPERTY_PLACEHOLDERS_LONG);
    }

    private static List<String> getTemplateNames(CommandLine commandLine) {
        List<String> templates = new ArrayList<String>();

        // Without this guard getOptionValues would return null and the loop below could not
        // iterate.
        if (commandLine.hasOption(ApplyTemplateOptionsFactory.TEMPLATE_SHORT)) {
            for (String template : commandLine.getOptionValues(ApplyTemplateOptionsFactory.TEMPLATE_SHORT)) {
                templates.add(template);
            }
        }

        return templates;
    }

    private static List<File> getPropertiesFiles(CommandLine commandLine) {
        List<File> files = new ArrayList<File>();

        if (commandLine.hasOption(ApplyTemplateOptionsFactory.PROPERTIES_FILE_SHORT)) {
            for (String file : commandLine.getOptionValues(ApplyTemplateOptionsFactory.PROPERTIES_FILE_SHORT)) {
                File f = new File(file);
                // Paths that do not exist are dropped without any message, so the list may be
                // shorter than the arguments given, or empty.
                if (f.exists()) {
                    files.add(f);
                }
            }
        }

        return files;
    }

    private static Properties getProperties(CommandLine commandLine) {
        Properties properties = new Properties();

        if (commandLine.hasOption(ApplyTemplateOptionsFactory.PROPERTY_SHORT)) {
            // With the value separator, "-p example.port=8080" arrives here as key "example.port"
            // and value "8080"; a later -p with the same key replaces the earlier value.
            for (Map.Entry<Object, Object> entry : commandLine.getOptionProperties(ApplyTemplateOptionsFactory.PROPERTY_SHORT).entrySet()) {
                properties.setProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }

        return properties;
    }
}
