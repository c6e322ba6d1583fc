/*
 * Pins an instance to a Tomcat version by logging a message to the shared output stream and then
 * writing the version to the instance's identifier file through VersionUtils, or unpins it by
 * deleting that file. A write failure surfaces as the RuntimeException VersionUtils throws, not as
 * CommandExecutionFailedException.
 */
package com.velrerix.tcruntime.instance.internal.versions;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

import java.io.File;
import java.io.IOException;

/**
 * Sets the specific Tomcat version that a instance should use.
 * 
 */
public final class StandardVersionPinner implements VersionPinner {

    private final IndentingPrintStream out;

    public StandardVersionPinner(IndentingPrintStream out) {
        this.out = out;
    }

    public void pin(String instanceName, File instanceRoot, String version) throws CommandExecutionFailedException {
        this.out.println(String.format("Configuring instance '%s' to use Tomcat version %s", instanceName, version));
        VersionUtils.createVersionIdentifier(instanceRoot, version);
    }

    /**
     * Same as the named overload, but the logged message leaves out the instance name.
     */
    public void pin(File instanceRoot, String version) throws CommandExecutionFailedException {
        this.out.println(String.format("Configuring instance to use Tomcat version %s", version));
        VersionUtils.createVersionIdentifier(instanceRoot, version);
    }

    public void unpin(String instanceName, File instanceRoot) throws CommandExecutionFailedException {

        this.out.println(String.format("Configuring instance '%s' to use latest Tomcat version available at startup",
            instanceName));

        // Deleting does nothing when no identifier exists, so unpinning an unpinned instance
        // succeeds; only a failed delete becomes a CommandExecutionFailedException.
        try {
            VersionUtils.deleteVersionIdentifer(instanceRoot);
        } catch (IOException e) {
            throw new CommandExecutionFailedException(String.format(
                "Unable to configure instance '%s' to use latest Tomcat version available at startup", instanceName));
        }
    }
}
