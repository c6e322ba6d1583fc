/*
 * Holds the create command's inputs on top of the shared template context: the force flag, the
 * Java home, the layout and the Tomcat version, all fixed when the context is built.
 */
package com.velrerix.tcruntime.instance.internal.create;

import java.io.File;
import java.util.List;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.templates.AbstractTemplateContext;

/**
 * What create is asked: the template context, and whether to force, the Java home, the layout and
 * the Tomcat version.
 */
abstract class AbstractCreateContext extends AbstractTemplateContext {

    private final boolean force;
    /**
     * Each of the three nullable fields has a has method that tests it for null, so callers can
     * choose a default when no value was given.
     */
    private final File javaHome;
    private final String layout;
    private final String version;

    /**
     * A null javaHome, layout or version means the value was not given. CreateCommandExecutor then
     * uses the running JVM's java.home and the SEPARATE layout.
     */
    AbstractCreateContext(String instanceName, boolean force, File instanceDirectory, boolean interactive, File javaHome, String layout,
            List<File> propertiesFiles, Properties properties, List<String> templates, String version) {
        super(instanceName, instanceDirectory, interactive, propertiesFiles, properties, templates);
        this.force = force;
        this.javaHome = javaHome;
        this.layout = layout;
        this.version = version;
    }

    boolean getForce() {
        return force;
    }

    boolean hasJavaHome() {
        return javaHome != null;
    }

    File getJavaHome() {
        return javaHome;
    }

    boolean hasLayout() {
        return layout != null;
    }

    String getLayout() {
        return layout;
    }

    boolean hasVersion() {
        return version != null;
    }

    String getVersion() {
        return version;
    }
}
