/*
 * Wires the list command from its options, a context factory and a validator. Its executor prints
 * to standard output and finds instances in the default instance directory.
 */
package com.velrerix.tcruntime.instance.internal.list;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.instances.StandardInstancesFactory;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

public final class ListCommandFactory {

    private static final String COMMAND_NAME = "list";

    public Command create() {
        return new ListCommand(COMMAND_NAME, new ListContextFactory(new ListOptionsFactory(COMMAND_NAME).create()), new ListContextValidator(),
                new ListCommandExecutor(new IndentingPrintStream(System.out), DirectoryUtils.getDefaultInstanceDirectory(),
                        new StandardInstancesFactory()));
    }
}
