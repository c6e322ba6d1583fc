/*
 * Writes a key and its certificate under an alias into a key store file, either creating the file
 * or adding to one that already exists.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * Stores keys with their certificates in key stores.
 */
public interface KeyStoreManager {

    void createKeyStoreWithKey(File keyStoreFile, String keyStorePassword, String keyAlias, String keyPassword,
            PrivateKey privateKey, Certificate certificate) throws SslArtifactCreationFailedException;

    /**
     * StandardSslArtifactWriterFactory calls this only when the file already exists.
     */
    void addKeyToExistingKeyStore(File keyStoreFile, String keyStorePassword, String keyAlias, String keyPassword,
            PrivateKey privateKey, Certificate certificate) throws SslArtifactCreationFailedException;
}
