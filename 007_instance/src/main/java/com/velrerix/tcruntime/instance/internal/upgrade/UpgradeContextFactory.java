/*
 * Turns the upgrade command's arguments into an UpgradeContext. The arguments are parsed against
 * the given options with a POSIX-style parser. The single positional argument becomes the instance
 * path, and the optional i and v options become the new instance directory and version. An absent
 * option yields null, which the context reports as unchanged.
 */
package com.velrerix.tcruntime.instance.internal.upgrade;

import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.UsageException;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * A {@code UpgradeContextFactory} is a {@link ContextFactory} that can create new {@link UpgradeContext}s based upon
 * command line arguments.
 */
final class UpgradeContextFactory implements ContextFactory<UpgradeContext> {

    private final Options options;

    UpgradeContextFactory(final Options options) {
        this.options = options;
    }

    /**
     * @throws UsageException if the upgrade arguments cannot be parsed or do not name exactly one instance
     */
    @Override
    public UpgradeContext create(final String[] arguments) throws UsageException {
        final CommandLine commandLine;
        try {
            commandLine = new PosixParser().parse(options, arguments);
        } catch (final ParseException e) {
            // Any parse error, such as an unknown option, is reported only as a usage error, and
            // the parser's message is dropped.
            throw new UsageException();
        }
        return new UpgradeContext(getPathOfInstanceToUpgrade(commandLine), getInstanceDirectory(commandLine),
                getVersion(commandLine));
    }

    private File getPathOfInstanceToUpgrade(final CommandLine commandLine) throws UsageException {
        final String[] args = commandLine.getArgs();
        // Both zero and several positional arguments are rejected; for example, "upgrade a b"
        // fails here.
        if (args.length != 1) {
            throw new UsageException();
        }
        return new File(args[0]);
    }

    private File getInstanceDirectory(final CommandLine commandLine) {
        if (commandLine.hasOption("i")) {
            return new File(commandLine.getOptionValue("i"));
        }
        return null;
    }

    private String getVersion(final CommandLine commandLine) {
        if (commandLine.hasOption("v")) {
            return commandLine.getOptionValue("v");
        }
        return null;
    }

}
