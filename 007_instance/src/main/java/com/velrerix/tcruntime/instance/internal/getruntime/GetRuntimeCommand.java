/*
 * Describes the command to the command framework: it hands the context factory, validator and
 * executor to the superclass and keeps its own option set only to render the usage text.
 */
package com.velrerix.tcruntime.instance.internal.getruntime;

import com.velrerix.tcruntime.instance.internal.AbstractCommand;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.UsageUtils;

import org.apache.commons.cli.Options;

/**
 * Gets runtimes.
 */
public class GetRuntimeCommand extends AbstractCommand<GetRuntimeContext> {

	private final Options options;
	private final String commandName;
	
	GetRuntimeCommand(String commandName, ContextFactory<GetRuntimeContext> contextFactory,
			ContextValidator<GetRuntimeContext> contextValidator, CommandExecutor<GetRuntimeContext> commandExecutor) {
		super(contextFactory, contextValidator, commandExecutor);
		this.commandName = commandName;
		// The options are rebuilt from the command name, so the usage line shows the same -l and
		// -v options that the factory built for parsing.
		options = new GetRuntimeOptionsFactory(commandName).create();
	}
	
	@Override
	public String getSummary() {
		return "Lists and downloads available runtimes.";
	}
	
	@Override
	public String getUsage() {
		// The usage line is the command name followed by [OPTIONS], with the option list rendered
		// after it.
		return UsageUtils.getAdminUsage(String.format("%s [OPTIONS]", commandName), options);
	}

}
