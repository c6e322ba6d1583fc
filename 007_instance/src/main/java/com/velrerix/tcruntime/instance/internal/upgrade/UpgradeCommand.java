/*
 * Defines the upgrade command: it passes the context factory, validator and executor to the shared
 * command base, and keeps only the command name and the option set that it formats into help text.
 */
package com.velrerix.tcruntime.instance.internal.upgrade;

import com.velrerix.tcruntime.instance.internal.AbstractCommand;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.UsageUtils;

import org.apache.commons.cli.Options;

/**
 * An {@code UpgradeCommand} represents the {@code upgrade} command of the tcRuntime instance script.
 */
public final class UpgradeCommand extends AbstractCommand<UpgradeContext> {

    private final String commandName;
    private final Options options;

    public UpgradeCommand(final String commandName, final ContextFactory<UpgradeContext> contextFactory,
            final ContextValidator<UpgradeContext> contextValidator,
            final CommandExecutor<UpgradeContext> commandExecutor) {
        super(contextFactory, contextValidator, commandExecutor);
        this.commandName = commandName;
        // Built once, from the command name, at construction; in this class the options are used
        // only to render the usage text.
        this.options = new UpgradeOptionsFactory(commandName).create();
    }

    @Override
    public String getSummary() {
        return "Upgrade an instance created with a previous version";
    }

    @Override
    public String getUsage() {
        // For a command named upgrade, the usage line reads "upgrade [OPTIONS] <instance-dir>",
        // followed by the option listing.
        return UsageUtils.getUsage(String.format("%s [OPTIONS] <instance-dir>", commandName), options);
    }

}
