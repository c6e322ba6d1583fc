package com.velrerix.tcruntime.instance.internal.versions;

import java.io.File;

/**
 * Finds the Tomcat versions of a runtime directory.
 */
public interface VersionsFactory {

    Versions create(File root);
}
