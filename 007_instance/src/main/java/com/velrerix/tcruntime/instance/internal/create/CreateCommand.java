/*
 * Ties the create command's context factory, validator and executor to the base command type, and
 * provides its summary and usage text.
 */
package com.velrerix.tcruntime.instance.internal.create;

import org.apache.commons.cli.Options;

import com.velrerix.tcruntime.instance.internal.AbstractCommand;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.UsageUtils;

final class CreateCommand extends AbstractCommand<AbstractCreateContext> {

    private final String commandName;
    private final Options options;

    CreateCommand(String commandName, ContextFactory<AbstractCreateContext> contextFactory,
            ContextValidator<AbstractCreateContext> contextValidator, CommandExecutor<AbstractCreateContext> commandExecutor) {
        super(contextFactory, contextValidator, commandExecutor);
        this.commandName = commandName;
        // The options are built once from the command name and reused each time the usage is asked
        // for.
        this.options = new CreateOptionsFactory(commandName).create();
    }

    @Override
    public String getSummary() {
        return "Creates a new instance";
    }

    @Override
    public String getUsage() {
        // With the command name create, the usage line reads "create [OPTIONS] <instance-name |
        // instance-descriptor-file>", which UsageUtils combines with the options.
        return UsageUtils.getUsage(String.format("%s [OPTIONS] <instance-name | instance-descriptor-file>", commandName), options);
    }
}
