/*
 * Parses modify-version arguments against the given options into a ModifyVersionContext. It
 * requires exactly one positional argument as the instance name and reads the -i and -v options by
 * their short names.
 */
package com.velrerix.tcruntime.instance.internal.modifyversion;

import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.UsageException;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

final class ModifyVersionContextFactory implements ContextFactory<ModifyVersionContext> {

    private final Options options;

    ModifyVersionContextFactory(Options options) {
        this.options = options;
    }

    /**
     * {@inheritDoc}
     */
    public ModifyVersionContext create(String[] arguments) throws UsageException {
        CommandLine commandLine;
        try {
            commandLine = new PosixParser().parse(this.options, arguments);
        } catch (ParseException e) {
            // Parse errors become a UsageException without the parser's message.
            throw new UsageException();
        }

        return new ModifyVersionContext(getInstanceName(commandLine), getInstanceDirectory(commandLine), getVersion(commandLine));
    }

    private String getInstanceName(CommandLine commandLine) throws UsageException {
        String[] args = commandLine.getArgs();
        // No name and extra positional arguments, for example 'a b', both raise UsageException.
        if (args.length != 1) {
            throw new UsageException();
        }

        return args[0];
    }

    private File getInstanceDirectory(CommandLine commandLine) {
        if (commandLine.hasOption("i")) {
            return new File(commandLine.getOptionValue("i"));
        }
        return null;
    }

    private String getVersion(CommandLine commandLine) {
        if (commandLine.hasOption("v")) {
            // Here -v carries a version value, unlike the list command's verbose flag. Without -v
            // the version stays null and the executor unpins.
            return commandLine.getOptionValue("v");
        }
        return null;
    }
}
