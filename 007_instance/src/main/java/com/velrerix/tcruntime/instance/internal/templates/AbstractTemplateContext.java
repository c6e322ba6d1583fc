/*
 * Holds the inputs shared by template commands: instance name and directory, interactive flag,
 * properties files, explicit properties and template names. Values are stored as given, and the
 * has methods treat null and empty alike.
 */
package com.velrerix.tcruntime.instance.internal.templates;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractTemplateContext {

    private final String instanceName;

    private final File instanceDirectory;

    private final boolean interactive;

    /**
     * Null only when the list constructor is given null; the single-file constructor always
     * creates a list.
     */
    private final List<File> propertiesFiles;

    private final Properties properties;

    private final List<String> templates;

    public AbstractTemplateContext(String instanceName, File instanceDirectory, boolean interactive,
        List<File> propertiesFiles, Properties properties, List<String> templates) {

        this.instanceName = instanceName;
        this.instanceDirectory = instanceDirectory;
        this.interactive = interactive;
        this.propertiesFiles = propertiesFiles;
        this.properties = properties;
        this.templates = templates;
    }

    /**
     * Wraps the single file in a new one-element list. A null file still gives a list of size one
     * holding null, so hasPropertiesFiles returns true.
     */
    public AbstractTemplateContext(String instanceName, File instanceDirectory, boolean interactive,
        File propertiesFile, Properties properties, List<String> templates) {

        List<File> tmpPropertiesFiles = new ArrayList<File>();
        tmpPropertiesFiles.add(propertiesFile);
        this.instanceName = instanceName;
        this.instanceDirectory = instanceDirectory;
        this.interactive = interactive;
        this.propertiesFiles = tmpPropertiesFiles;
        this.properties = properties;
        this.templates = templates;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public boolean getInteractive() {
        return this.interactive;
    }

    public File getInstanceDirectory() {
        return this.instanceDirectory;
    }

    /**
     * A null directory means none was given.
     */
    public boolean hasInstanceDirectory() {
        return this.instanceDirectory != null;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Returns false both for null and for an empty Properties object.
     */
    public boolean hasProperties() {
        return properties != null && !properties.isEmpty();
    }

    public List<File> getPropertiesFiles() {
        return this.propertiesFiles;
    }

    public boolean hasPropertiesFiles() {
        return this.propertiesFiles != null && !this.propertiesFiles.isEmpty();
    }

    public List<String> getTemplates() {
        return this.templates;
    }

    public boolean hasTemplates() {
        return this.templates != null && !this.templates.isEmpty();
    }

}
