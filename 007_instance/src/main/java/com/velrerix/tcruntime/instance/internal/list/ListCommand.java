/*
 * Wires the list command's context factory, validator and executor into the shared command base,
 * and supplies the help text: a fixed one-line summary and a usage string built from the command
 * name and the options that ListOptionsFactory registers for that name.
 */
package com.velrerix.tcruntime.instance.internal.list;

import com.velrerix.tcruntime.instance.internal.AbstractCommand;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.UsageUtils;

import org.apache.commons.cli.Options;

final class ListCommand extends AbstractCommand<ListContext> {

    private final Options options;

    private final String commandName;

    ListCommand(String commandName, ContextFactory<ListContext> contextFactory, ContextValidator<ListContext> contextValidator,
        CommandExecutor<ListContext> commandExecutor) {
        super(contextFactory, contextValidator, commandExecutor);
        this.commandName = commandName;
        // The options are built once here and reused by every getUsage call.
        this.options = new ListOptionsFactory(commandName).create();
    }

    /**
     * {@inheritDoc}
     */
    public String getSummary() {
        return "List existing instances and their details";
    }

    /**
     * {@inheritDoc}
     */
    public String getUsage() {
        return UsageUtils.getUsage(String.format("%s [OPTIONS]", this.commandName), this.options);
    }
}
