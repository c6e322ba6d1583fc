/*
 * Maps a parsed Commons CLI command line onto the create context's constructor. Absent options
 * become null, an empty list or empty properties.
 */
package com.velrerix.tcruntime.instance.internal.create;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;

/**
 * A create context read from the command line; its one argument is the instance's name.
 */
final class CommandLineCreateContext extends AbstractCreateContext {

    CommandLineCreateContext(CommandLine commandLine) {
        // getArgs()[0] takes the first argument and throws ArrayIndexOutOfBoundsException when
        // there is none, so the argument count has to be checked before this constructor runs.
        super(commandLine.getArgs()[0], commandLine.hasOption(CreateOptionsFactory.FORCE_LONG),
                file(commandLine, CreateOptionsFactory.INSTANCE_DIRECTORY_SHORT), commandLine.hasOption(CreateOptionsFactory.INTERACTIVE_LONG),
                file(commandLine, CreateOptionsFactory.JAVA_HOME_LONG), commandLine.getOptionValue(CreateOptionsFactory.LAYOUT_LONG),
                files(commandLine), properties(commandLine), values(commandLine, CreateOptionsFactory.TEMPLATE_SHORT),
                commandLine.getOptionValue(CreateOptionsFactory.VERSION_SHORT));
    }

    private static File file(CommandLine commandLine, String option) {
        // The path is taken as given, relative or not. Nothing here checks that it exists.
        return commandLine.hasOption(option) ? new File(commandLine.getOptionValue(option)) : null;
    }

    private static List<String> values(CommandLine commandLine, String option) {
        List<String> values = new ArrayList<String>();
        if (commandLine.hasOption(option)) {
            // getOptionValues returns every occurrence of the option, so a repeated option such as
            // several templates keeps the order it had on the command line.
            for (String value : commandLine.getOptionValues(option)) {
                values.add(value);
            }
        }
        return values;
    }

    private static List<File> files(CommandLine commandLine) {
        List<File> files = new ArrayList<File>();
        for (String file : values(commandLine, CreateOptionsFactory.PROPERTIES_FILE_SHORT)) {
            files.add(new File(file));
        }
        return files;
    }

    private static Properties properties(CommandLine commandLine) {
        Properties properties = new Properties();
        // getOptionProperties gives one entry for each key=value passed with the property option.
        // The copy casts keys and values to String to fill a new Properties.
        for (Map.Entry<Object, Object> entry : commandLine.getOptionProperties(CreateOptionsFactory.PROPERTY_SHORT).entrySet()) {
            properties.setProperty((String) entry.getKey(), (String) entry.getValue());
        }
        return properties;
    }
}
