/*
 * Wires the get-template command. It builds the option set once, hands it to the parser-backed
 * context factory, and pairs that factory with the validator and with an executor that reports
 * progress on standard output. Each create call yields a new, separate command.
 */
package com.velrerix.tcruntime.instance.internal.gettemplate;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

import org.apache.commons.cli.Options;

/**
 * Factory to create a command that will download a template and unzip the template in the templates directory.
 */
public class GetTemplateCommandFactory {

    private static final String COMMAND = "get-template";

    public Command create() {
        // The command builds a second option set from the same name for its usage text, so parsing
        // and help stay in step.
        Options options = new GetTemplateOptionsFactory(COMMAND).create();

        ContextFactory<GetTemplateContext> contextFactory = new GetTemplateContextFactory(options);
        ContextValidator<GetTemplateContext> contextValidator = new GetTemplateContextValidator();

        CommandExecutor<GetTemplateContext> commandExecutor = new GetTemplateCommandExecutor(
            new IndentingPrintStream(System.out));
        return new GetTemplateCommand(COMMAND, contextFactory, contextValidator, commandExecutor);
    }

}
