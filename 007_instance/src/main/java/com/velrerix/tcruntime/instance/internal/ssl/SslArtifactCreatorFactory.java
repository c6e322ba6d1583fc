/*
 * Builds the creator of a key and certificate from one template's ssl.properties and a properties
 * source.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;

public interface SslArtifactCreatorFactory {

    SslArtifactCreator create(Properties sslProperties, PropertiesSource propertiesSource);
}
