/*
 * Parses the arguments with the POSIX-style parser into a context. The context's key is the -v
 * value, or null when -v is absent, which the executor takes as a request to list.
 */
package com.velrerix.tcruntime.instance.internal.getruntime;

import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.UsageException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * A factory for creating a {@link GetRuntimeContext} from an array of input arguments.
 */
public class GetRuntimeContextFactory implements ContextFactory<GetRuntimeContext> {
	
	private final Options options;
	
	GetRuntimeContextFactory(Options options) {
		this.options = options;
	}

	@Override
	public GetRuntimeContext create(String[] arguments) throws UsageException {
		CommandLine commandLine;

		try {
			commandLine = new PosixParser().parse(options, arguments);
			// Any leftover non-option argument is rejected, so a version must be given through -v.
			if (commandLine.getArgs().length > 0) {
				throw new UsageException("Too many arguments on command line.");
			}
		}
		catch (ParseException e) {
			// A parse error becomes a UsageException with no message.
			throw new UsageException();
		}
		
		return new GetRuntimeContext(getKeyToDownload(commandLine));
	}
	
	private String getKeyToDownload(CommandLine commandLine) {
		// version has precedence over list
		if(commandLine.hasOption("v")) {
			return commandLine.getOptionValue("v");
		}
		return null;
	}

}
