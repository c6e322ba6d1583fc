/*
 * Builds the writer that stores a key and certificate under an output directory, using one
 * template's ssl.properties.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.io.File;
import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;

public interface SslArtifactWriterFactory {

    SslArtifactWriter create(File outputDir, Properties sslProperties, PropertiesSource propertiesSource);
}
