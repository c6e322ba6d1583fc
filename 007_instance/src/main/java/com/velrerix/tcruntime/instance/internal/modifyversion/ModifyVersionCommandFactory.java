/*
 * Assembles the modify-version command from its options, context factory, validator and executor.
 * The validator and executor share the default instance directory and one instances factory. The
 * validator also receives the versions found in the runtime directory.
 */
package com.velrerix.tcruntime.instance.internal.modifyversion;

import java.io.File;

import org.apache.commons.cli.Options;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.instances.StandardInstancesFactory;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.versions.StandardVersionPinner;
import com.velrerix.tcruntime.instance.internal.versions.StandardVersionsFactory;

public final class ModifyVersionCommandFactory {

    private static final String COMMAND_NAME = "modify-version";

    public Command create() {
        Options options = new ModifyVersionOptionsFactory(COMMAND_NAME).create();
        File defaultInstanceDirectory = DirectoryUtils.getDefaultInstanceDirectory();
        StandardInstancesFactory instancesFactory = new StandardInstancesFactory();
        // Versions are read from the runtime directory once, when create runs, so runtimes added
        // afterwards are not seen by this command object.
        return new ModifyVersionCommand(COMMAND_NAME, new ModifyVersionContextFactory(options),
                new ModifyVersionContextValidator(defaultInstanceDirectory, instancesFactory,
                        new StandardVersionsFactory().create(DirectoryUtils.getRuntimeDirectory())),
                new ModifyVersionCommandExecutor(defaultInstanceDirectory, instancesFactory,
                        new StandardVersionPinner(new IndentingPrintStream(System.out))));
    }
}
