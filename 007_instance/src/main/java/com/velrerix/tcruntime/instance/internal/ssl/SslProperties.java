/*
 * Reads one ssl.properties value at a time, resolving placeholders against the properties source
 * on each call rather than caching the result.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.util.Properties;

import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolutionFailedException;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolver;

/**
 * The values of a template's ssl.properties, placeholders replaced: {@code keyStore.location}
 * (relative to the instance), {@code keyStore.password}, {@code key.alias}, {@code key.password},
 * {@code certificate.dn}, {@code key.size} and {@code certificate.validity.days}.
 */
final class SslProperties {

    private final Properties properties;
    private final PropertyPlaceholderReplacer replacer;
    private final PropertyPlaceholderResolver resolver;
    private final PropertiesSource source;

    SslProperties(Properties properties, PropertyPlaceholderReplacer replacer, PropertyPlaceholderResolver resolver,
            PropertiesSource source) {
        this.properties = properties;
        this.replacer = replacer;
        this.resolver = resolver;
        this.source = source;
    }

    /**
     * The default is chosen before placeholder replacement, so a default may itself hold
     * placeholders; for example, a missing key.size passes 2048 to the replacer. A resolution
     * failure becomes SslArtifactCreationFailedException, the exception the SSL interfaces
     * declare.
     */
    String get(String key, String defaultValue) throws SslArtifactCreationFailedException {
        try {
            return replacer.replacePropertyPlaceholders(properties.getProperty(key, defaultValue), resolver, source, null);
        } catch (PropertyPlaceholderResolutionFailedException e) {
            throw new SslArtifactCreationFailedException(e);
        }
    }
}
