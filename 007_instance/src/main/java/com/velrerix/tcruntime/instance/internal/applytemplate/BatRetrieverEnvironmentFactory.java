/*
 * Reads the environment back from the properties parsed out of a .bat script by handing the work
 * to the sh reader, set up so that only keys starting with "set " count and path lists are split
 * on semicolons.
 */
package com.velrerix.tcruntime.instance.internal.applytemplate;

import java.util.List;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.environment.Environment;
import com.velrerix.tcruntime.instance.internal.environment.EnvironmentFactory;
import com.velrerix.tcruntime.instance.internal.templates.VmProperties;

/**
 * Reads the environment back from the {@code set} variables of an existing bin/setenv.bat.
 */
final class BatRetrieverEnvironmentFactory implements EnvironmentFactory {

    /**
     * The reader strips the "set " prefix and trims what is left, so the key "set JAVA_HOME" gives
     * the variable JAVA_HOME.
     */
    private final ShRetrieverEnvironmentFactory reader = new ShRetrieverEnvironmentFactory("set ", ";");

    @Override
    public Environment createEnvironment(VmProperties vmProperties, List<Properties> propertiesList) {
        return reader.createEnvironment(vmProperties, propertiesList);
    }
}
