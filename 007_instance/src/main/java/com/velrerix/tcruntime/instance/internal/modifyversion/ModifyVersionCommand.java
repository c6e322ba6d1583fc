/*
 * Wires the modify-version context factory, validator and executor into the shared command base,
 * and supplies the help text: a fixed summary and a usage line that requires exactly one instance
 * name after the options.
 */
package com.velrerix.tcruntime.instance.internal.modifyversion;

import com.velrerix.tcruntime.instance.internal.AbstractCommand;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.UsageUtils;

import org.apache.commons.cli.Options;

/**
 * Command that modifies the version of Tomcat that an instance runs with.
 */
public final class ModifyVersionCommand extends AbstractCommand<ModifyVersionContext> {

    private final Options options;

    private final String commandName;

    ModifyVersionCommand(String commandName, ContextFactory<ModifyVersionContext> contextFactory,
        ContextValidator<ModifyVersionContext> contextValidator, CommandExecutor<ModifyVersionContext> commandExecutor) {
        super(contextFactory, contextValidator, commandExecutor);
        this.commandName = commandName;
        // The options built here serve getUsage only. Parsing uses the Options instance that the
        // context factory was constructed with.
        this.options = new ModifyVersionOptionsFactory(commandName).create();
    }

    /**
     * {@inheritDoc}
     */
    public String getSummary() {
        return "Modify the version of Tomcat that an instance runs with";
    }

    /**
     * {@inheritDoc}
     */
    public String getUsage() {
        // The angle-bracketed instance name marks the single positional argument that
        // ModifyVersionContextFactory insists on.
        return UsageUtils.getUsage(String.format("%s [OPTIONS] <instance-name>", this.commandName), this.options);
    }
}
