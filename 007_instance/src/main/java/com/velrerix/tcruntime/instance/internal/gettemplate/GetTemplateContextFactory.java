/*
 * Turns raw command-line arguments into a GetTemplateContext by parsing them against the
 * get-template option set with a POSIX-style parser.
 */
package com.velrerix.tcruntime.instance.internal.gettemplate;

import com.velrerix.tcruntime.instance.internal.ContextFactory;
import com.velrerix.tcruntime.instance.internal.UsageException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class GetTemplateContextFactory implements ContextFactory<GetTemplateContext> {

    private final Options options;

    GetTemplateContextFactory(Options options) {
        this.options = options;
    }

    public GetTemplateContext create(String[] args) throws UsageException {
        CommandLine commandLine;
        try {
            commandLine = new PosixParser().parse(options, args);
        } catch (ParseException e) {
            throw new UsageException();
        }
        return new GetTemplateContext(commandLine);
    }
}
