/*
 * Wires the upgrade command from standard parts. One indenting stream on System.out is shared by
 * the executor, the properties source and the version pinner. The properties source reads answers
 * from System.in, the validator checks against the versions found in the runtime directory, and
 * the base template comes from the templates directory. These directories are resolved each time
 * create() is called.
 */
package com.velrerix.tcruntime.instance.internal.upgrade;

import com.velrerix.tcruntime.instance.internal.Command;
import com.velrerix.tcruntime.instance.internal.properties.StandardPropertiesSourceFactory;
import com.velrerix.tcruntime.instance.internal.properties.StandardPropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.StandardPropertyPlaceholderResolverFactory;
import com.velrerix.tcruntime.instance.internal.properties.StandardUsedPropertyLogger;
import com.velrerix.tcruntime.instance.internal.templates.StandardTemplatesFactory;
import com.velrerix.tcruntime.instance.internal.util.DirectoryUtils;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;
import com.velrerix.tcruntime.instance.internal.versions.StandardVersionPinner;
import com.velrerix.tcruntime.instance.internal.versions.StandardVersionsFactory;

public final class UpgradeCommandFactory {

    /**
     * Used both for the command itself and for the options factory, whose help text is built from
     * it.
     */
    private static final String COMMAND_NAME = "upgrade";

    public Command create() {
        IndentingPrintStream out = new IndentingPrintStream(System.out);
        return new UpgradeCommand(COMMAND_NAME, new UpgradeContextFactory(new UpgradeOptionsFactory(COMMAND_NAME).create()),
                new UpgradeContextValidator(new StandardVersionsFactory().create(DirectoryUtils.getRuntimeDirectory())),
                new UpgradeCommandExecutor(out, new StandardPropertyPlaceholderResolverFactory(), new StandardPropertyPlaceholderReplacer(),
                        new StandardPropertiesSourceFactory(out, System.in, new StandardUsedPropertyLogger(out)),
                        new StandardTemplatesFactory().create(DirectoryUtils.getTemplatesDirectory()).getBaseTemplate(),
                        new StandardVersionPinner(out)));
    }
}
