/*
 * Returns a writer that resolves the store password, key alias and key password from
 * ssl.properties at write time. It then either creates the key store or adds the key to it through
 * the KeyStoreManager. The writer also reports the single path it writes, relative to the
 * instance.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.io.File;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolver;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * Stores the key and certificate in the key store the ssl.properties name, adding them to it when
 * it exists.
 */
public final class StandardSslArtifactWriterFactory implements SslArtifactWriterFactory {

    private final PropertyPlaceholderReplacer replacer;
    private final PropertyPlaceholderResolver resolver;
    private final IndentingPrintStream out;
    private final KeyStoreManager keyStoreManager;

    public StandardSslArtifactWriterFactory(PropertyPlaceholderReplacer replacer, PropertyPlaceholderResolver resolver,
            IndentingPrintStream out, KeyStoreManager keyStoreManager) {
        this.replacer = replacer;
        this.resolver = resolver;
        this.out = out;
        this.keyStoreManager = keyStoreManager;
    }

    @Override
    public SslArtifactWriter create(File outputDir, Properties sslProperties, PropertiesSource propertiesSource) {
        SslProperties properties = new SslProperties(sslProperties, replacer, resolver, propertiesSource);
        // The location is taken as written, without placeholder replacement, and is fixed when the
        // writer is built. Both getModifiedFilePaths and writeArtifacts use this same value.
        String location = sslProperties.getProperty("keyStore.location", "conf/tcruntime.keystore");
        return new SslArtifactWriter() {
            @Override
            public Set<String> getModifiedFilePaths() {
                return Collections.singleton(location);
            }

            @Override
            public void writeArtifacts(SslArtifactHolder holder) throws SslArtifactCreationFailedException {
                File keyStore = new File(outputDir, location);
                // Creates missing parent directories, such as conf under a new instance, before
                // the key store manager writes the file.
                keyStore.getParentFile().mkdirs();
                String storePassword = properties.get("keyStore.password", "changeit");
                String alias = properties.get("key.alias", "tcruntime");
                // Defaults to the store password. With keyStore.password=secret and no
                // key.password, both are secret; with nothing set, both are changeit.
                String keyPassword = properties.get("key.password", storePassword);
                out.println(String.format("Storing the key '%s' in %s", alias, location));
                // Existence is checked at write time, so a store already copied in by the
                // template's files is added to rather than created anew.
                if (keyStore.exists()) {
                    keyStoreManager.addKeyToExistingKeyStore(keyStore, storePassword, alias, keyPassword, holder.getPrivateKey(),
                            holder.getCertificate());
                } else {
                    keyStoreManager.createKeyStoreWithKey(keyStore, storePassword, alias, keyPassword, holder.getPrivateKey(),
                            holder.getCertificate());
                }
            }
        };
    }
}
