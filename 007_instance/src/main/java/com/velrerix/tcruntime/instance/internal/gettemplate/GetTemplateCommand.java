/*
 * Ties the get-template command's name and option set to the shared command pipeline of context
 * creation, validation and execution, which the base class runs with the three collaborators
 * passed in; this class itself only supplies the summary and usage text.
 */
package com.velrerix.tcruntime.instance.internal.gettemplate;

import com.velrerix.tcruntime.instance.internal.AbstractCommand;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.UsageUtils;

import org.apache.commons.cli.Options;

final class GetTemplateCommand extends AbstractCommand<GetTemplateContext> {

    private final String commandName;

    private final Options options;

    GetTemplateCommand(String commandName, ContextFactory<GetTemplateContext> contextFactory,
            ContextValidator<GetTemplateContext> contextValidator,
            CommandExecutor<GetTemplateContext> commandExecutor) {
        super(contextFactory, contextValidator, commandExecutor);
        this.commandName = commandName;
        // Builds its own option set from the same command name, so the usage text lists the same
        // options the parser is given.
        this.options = new GetTemplateOptionsFactory(commandName).create();
    }

    public String getSummary() {
        return "Retrieves a template archive";
    }

    public String getUsage() {
        // With the name get-template, the usage line reads get-template <location> [OPTIONS],
        // followed by the options.
        return UsageUtils.getAdminUsage(String.format("%s <location> [OPTIONS]", this.commandName), options);
    }
}
