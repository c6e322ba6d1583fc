/*
 * Wires the command together. One option set feeds the context factory's parser, the validator
 * checks the parsed context, and the executor writes through an indenting wrapper on standard
 * output. The command gets these three parts plus the name, and rebuilds its options only for the
 * usage text.
 */
package com.velrerix.tcruntime.instance.internal.getruntime;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.CommandExecutor;
import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.ContextValidator;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

import org.apache.commons.cli.Options;

/**
 * Factory to obtain an instance of the get-runtime command.
 */
public class GetRuntimeCommandFactory {
	
	private static final String COMMAND = "get-runtime";
	
	public Command create() {
		Options options = new GetRuntimeOptionsFactory(COMMAND).create();
		ContextFactory<GetRuntimeContext> contextFactory = new GetRuntimeContextFactory(options);
		ContextValidator<GetRuntimeContext> contextValidator = new GetRuntimeContextValidator();
		CommandExecutor<GetRuntimeContext> commandExecutor = new GetRuntimeCommandExecutor(new IndentingPrintStream(System.out));
		return new GetRuntimeCommand(COMMAND, contextFactory, contextValidator, commandExecutor);
	}

}
