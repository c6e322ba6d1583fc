package com.velrerix.tcruntime.instance.internal.versions;

import java.io.File;

import com.velrerix.tcruntime.instance.internal.CommandExecutionFailedException;

/**
 * Pins an instance to a Tomcat version, or lets it use the latest one.
 */
public interface VersionPinner {

    void pin(String instanceName, File instanceRoot, String version) throws CommandExecutionFailedException;

    void pin(File instanceRoot, String version) throws CommandExecutionFailedException;

    void unpin(String instanceName, File instanceRoot) throws CommandExecutionFailedException;
}
