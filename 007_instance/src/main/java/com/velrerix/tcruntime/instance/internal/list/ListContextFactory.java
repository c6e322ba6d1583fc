/*
 * Turns raw list arguments into a ListContext by parsing them against the list options with a
 * POSIX-style parser.
 */
package com.velrerix.tcruntime.instance.internal.list;

import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.UsageException;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

final class ListContextFactory implements ContextFactory<ListContext> {

    private final Options options;

    ListContextFactory(Options options) {
        this.options = options;
    }

    /**
     * {@inheritDoc}
     */
    public ListContext create(String[] arguments) throws UsageException {
        CommandLine commandLine;
        try {
            commandLine = new PosixParser().parse(this.options, arguments);
        } catch (ParseException e) {
            // Any parse failure, such as an unknown option or a missing directory value, becomes a
            // bare UsageException, and the parser's message is dropped.
            throw new UsageException();
        }

        return new ListContext(getInstanceDirectory(commandLine), commandLine.hasOption(ListOptionsFactory.VERBOSE_SHORT));
    }

    private File getInstanceDirectory(CommandLine commandLine) {
        if (commandLine.hasOption(ListOptionsFactory.INSTANCE_DIRECTORY_SHORT)) {
            // The path is used as given, so a relative path resolves against the working
            // directory. Whether it exists is checked by ListContextValidator, not here.
            return new File(commandLine.getOptionValue(ListOptionsFactory.INSTANCE_DIRECTORY_SHORT));
        }
        return null;
    }
}
