package com.velrerix.tcruntime.instance.internal.instances;

import java.io.File;

/**
 * Finds the instances in a directory.
 */
public interface InstancesFactory {

    Instances create(File directory);
}
