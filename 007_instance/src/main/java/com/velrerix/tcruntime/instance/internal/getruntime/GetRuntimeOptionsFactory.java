/*
 * Builds the command's options: whatever the superclass provides, plus a -l/--list flag and a
 * -v/--version option that takes one argument.
 */
package com.velrerix.tcruntime.instance.internal.getruntime;

import com.velrerix.tcruntime.instance.internal.AbstractHelpAwareOptionsFactory;

import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Factory to build command line options to get a runtime.
 */
public class GetRuntimeOptionsFactory extends AbstractHelpAwareOptionsFactory {
	
	static final String LIST_SHORT = "l";
	static final String LIST_LONG = "list";
	static final String GET_LONG = "version";
	static final String GET_SHORT = "v";
	
	GetRuntimeOptionsFactory(String commandName) {
		super(commandName);
	}
	
	@Override
	public Options create() {
		Options options = super.create();
		
		// list option
		OptionBuilder.withLongOpt(LIST_LONG);
		// OptionBuilder keeps its settings in static state. Each run of calls must end in create,
		// which builds the option and resets the builder, before the next option is described.
		OptionBuilder.withDescription("Lists available runtimes");
		options.addOption(OptionBuilder.create(LIST_SHORT));
		
		// version option
		OptionBuilder.withLongOpt(GET_LONG);
		// hasArg makes -v take the next token as the version.
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("version");
		OptionBuilder.withDescription("Gets runtime by version");
		options.addOption(OptionBuilder.create(GET_SHORT));
		
		return options;
	}
	
}
