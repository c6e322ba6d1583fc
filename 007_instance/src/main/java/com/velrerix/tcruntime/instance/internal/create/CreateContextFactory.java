/*
 * Turns raw arguments into a create context. The single positional argument is either a descriptor
 * file, whose loaded properties become the context, or an instance name, in which case the parsed
 * command line itself is the context. Every parse, argument-count or load failure surfaces as a
 * UsageException with no message.
 */
package com.velrerix.tcruntime.instance.internal.create;

import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.UsageException;
import com.velrerix.tcruntime.instance.internal.properties.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

final class CreateContextFactory implements ContextFactory<AbstractCreateContext> {

    private final Options options;

    CreateContextFactory(Options options) {
        this.options = options;
    }

    public AbstractCreateContext create(String[] arguments) throws UsageException {

        CommandLine commandLine;
        try {
            // A parse error such as an unknown option is rethrown as a plain UsageException, and
            // the ParseException is dropped.
            commandLine = new PosixParser().parse(this.options, arguments);
        } catch (ParseException e) {
            throw new UsageException();
        }

        String instanceNameOrDescriptorFile = getInstanceNameOrDescriptorFile(commandLine);

        File instanceDescriptorFile = new File(instanceNameOrDescriptorFile);

        // Only an existing regular file selects the properties path. A directory or a missing path
        // with that name is taken as an instance name. In the properties case, the other parsed
        // options are not carried into the context.
        if (instanceDescriptorFile.isFile()) {
            try {
                Properties properties = PropertiesUtils.loadProperties(instanceDescriptorFile);
                return new PropertiesCreateContext(properties);
            } catch (IOException ioe) {
                throw new UsageException();
            }
        } else {
            return new CommandLineCreateContext(commandLine);
        }
    }

    private String getInstanceNameOrDescriptorFile(CommandLine commandLine) throws UsageException {
        String[] args = commandLine.getArgs();
        // Zero positional arguments, or more than one as in create a b, is a usage error.
        if (args.length != 1) {
            throw new UsageException();
        } else {
            return args[0];
        }
    }

}
