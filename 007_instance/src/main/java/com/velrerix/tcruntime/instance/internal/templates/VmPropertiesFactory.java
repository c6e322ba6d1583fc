/*
 * Declares how the VM properties for a given Java home directory are obtained.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;

public interface VmPropertiesFactory {

    VmProperties create(File javaHome);
}
