/*
 * Contract for building an Environment from the JVM's properties and an ordered list of
 * properties, where the order of the list decides how values merge.
 */
package com.velrerix.tcruntime.instance.internal.environment;

import java.util.List;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.templates.VmProperties;

/**
 * Builds an environment from properties.
 */
public interface EnvironmentFactory {

    Environment createEnvironment(VmProperties vmProperties, List<Properties> propertiesList);
}
