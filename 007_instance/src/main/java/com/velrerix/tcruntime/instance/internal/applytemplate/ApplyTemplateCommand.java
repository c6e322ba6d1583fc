/*
 * Defines the apply-template command: its one-line summary and its usage text, built from the
 * command-line options that ApplyTemplateOptionsFactory creates for the given command name.
 * Running it goes through the inherited execute, which builds an ApplyTemplateContext from the
 * arguments, validates it and then hands it to the executor.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import com.velrerix.tcruntime.instance.internal.AbstractCommand;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.UsageUtils;

import org.apache.commons.cli.Options;

final class ApplyTemplateCommand extends AbstractCommand<ApplyTemplateContext> {

    ApplyTemplateCommand(String commandName, ContextFactory<ApplyTemplateContext> contextFactory,
                         ContextValidator<ApplyTemplateContext> contextValidator,
                         CommandExecutor<ApplyTemplateContext> commandExecutor) {

        super(contextFactory, contextValidator, commandExecutor);
        this.commandName = commandName;

        // The options are built once, in the constructor, and kept only so that getUsage can list
        // them. For the name "apply-template" the usage begins "apply-template [OPTIONS] -t
        // <template-name> <instance-name>", followed by the option descriptions.
        ApplyTemplateOptionsFactory optionsFactory = new ApplyTemplateOptionsFactory(commandName);
        options = optionsFactory.create();
    }

    public String getSummary() {
        return "Applies a template to an existing instance";
    }

    public String getUsage() {
        return UsageUtils.getUsage(String.format("%s [OPTIONS] -t <template-name> <instance-name>", commandName),
                options);
    }

    private final String commandName;
    private final Options options;

}
