/*
 * Creates, updates, opens and checks Java key stores that hold a private key with its certificate.
 * Each entry is a PrivateKeyEntry whose chain is just that one certificate, stored under an alias
 * and protected by the key password, while the store file is protected by the key store password.
 * New stores start empty in memory, are filled, and are then written to the file. Existing stores
 * are loaded from disk, modified and written back over the same file. Checked failures from these
 * steps are rethrown wrapped in SslArtifactCreationFailedException.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import com.velrerix.tcruntime.instance.internal.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class StandardSslKeyStoreManager implements KeyStoreManager {

    /**
     * Used only by the six-argument createKeyStoreWithKey. Loading and updating use
     * KeyStore.getDefaultType() instead, which follows the JVM's keystore.type security property,
     * so the two types can differ.
     */
    private static final String DEFAULT_KEYSTORE_TYPE = "JKS";

    public void addKeyToExistingKeyStore(File keyStoreFile, String keyStorePassword, String keyAlias,
        String keyPassword, PrivateKey privateKey, Certificate certificate)
        throws SslArtifactCreationFailedException {
        OutputStream outputStream = null;

        try {
            KeyStore keyStore = addKeyToKeyStore(keyStoreFile, keyStorePassword, keyAlias, keyPassword,
                createPrivateKeyEntry(privateKey, certificate));
            // The output stream is opened only after the store has been fully read and its input
            // closed, because FileOutputStream truncates the file; opening it earlier would wipe
            // the store before it was loaded.
            outputStream = new FileOutputStream(keyStoreFile);
            keyStore.store(outputStream, keyStorePassword.toCharArray());
        } catch (KeyStoreException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (CertificateException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (IOException e) {
            throw new SslArtifactCreationFailedException(e);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }

    }

    private KeyStore addKeyToKeyStore(File keyStoreFile, String keyStorePassword, String alias, String keyPassword,
        KeyStore.PrivateKeyEntry keyEntry) throws NoSuchAlgorithmException, CertificateException, IOException,
        KeyStoreException {
        // The existing file must be readable as the JVM's default key store type, and it is
        // written back in that same type.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        InputStream in = null;
        try {
            in = new FileInputStream(keyStoreFile);
            // Loading with the password also checks the store's integrity; a wrong password makes
            // load throw IOException, which the public caller wraps.
            keyStore.load(in, keyStorePassword.toCharArray());
            addPrivateKeyEntry(alias, keyPassword, keyStore, keyEntry);
        } finally {
            IoUtils.closeQuietly(in);
        }
        return keyStore;
    }

    public void createKeyStoreWithKey(File keyStoreFile, String keyStorePassword, String keyAlias, String keyPassword,
        PrivateKey privateKey, Certificate certificate) throws SslArtifactCreationFailedException {
        createKeyStoreWithKey(keyStoreFile, keyStorePassword, keyAlias, keyPassword, privateKey, certificate,
            DEFAULT_KEYSTORE_TYPE);
    }

    /**
     * Builds the whole store in memory and only then opens the file, so an existing file at that
     * path is replaced rather than merged.
     */
    public void createKeyStoreWithKey(File keyStoreFile, String keyStorePassword, String keyAlias, String keyPassword,
        PrivateKey privateKey, Certificate certificate, String keyStoreType)
        throws SslArtifactCreationFailedException {

        OutputStream outputStream = null;
        try {
            KeyStore keyStore = createKeyStoreAndAddKey(keyAlias, keyPassword,
                createPrivateKeyEntry(privateKey, certificate), keyStoreType);
            outputStream = new FileOutputStream(keyStoreFile);
            keyStore.store(outputStream, keyStorePassword.toCharArray());
        } catch (KeyStoreException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (CertificateException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (IOException e) {
            throw new SslArtifactCreationFailedException(e);
        } finally {
            IoUtils.closeQuietly(outputStream);
        }

    }

    private KeyStore.PrivateKeyEntry createPrivateKeyEntry(PrivateKey privateKey, Certificate certificate) {
        // The chain has length one. The PrivateKeyEntry constructor throws
        // IllegalArgumentException if the key and the certificate's public key use different
        // algorithms, and that unchecked exception is not wrapped.
        return new KeyStore.PrivateKeyEntry(privateKey, new Certificate[] { certificate });
    }

    private KeyStore createKeyStoreAndAddKey(String alias, String keyPassword, KeyStore.PrivateKeyEntry privateKeyEntry,
        String keyStoreType) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream initializes an empty store; without this step setEntry would
        // throw KeyStoreException because the store is not initialized.
        keyStore.load(null, null);
        addPrivateKeyEntry(alias, keyPassword, keyStore, privateKeyEntry);
        return keyStore;
    }

    private void addPrivateKeyEntry(String alias, String keyPassword, KeyStore keyStore,
        KeyStore.PrivateKeyEntry privateKeyEntry) throws KeyStoreException {
        // setEntry replaces any existing entry under the same alias, so adding to an existing
        // store with a reused alias overwrites that key.
        keyStore.setEntry(alias, privateKeyEntry, new KeyStore.PasswordProtection(keyPassword.toCharArray()));
    }

    /**
     * Only proves that the file exists and opens with the given password; the loaded store is
     * discarded and nothing is returned.
     */
    public void checkKeyStoreAccess(File keyStoreFile, String keyStorePassword)
        throws SslArtifactCreationFailedException {

        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // A missing file is reported with a message naming the path, carried by a
            // RuntimeException used as the cause.
            if (!keyStoreFile.exists()) {
                throw new SslArtifactCreationFailedException(new RuntimeException("Key store does not exist: "
                    + keyStoreFile));
            }

            InputStream in = null;
            try {
                in = new FileInputStream(keyStoreFile);
                try {
                    keyStore.load(in, keyStorePassword.toCharArray());
                } catch (Exception e) {
                    throw new SslArtifactCreationFailedException(e);
                }
            } catch (FileNotFoundException e1) {
                throw new SslArtifactCreationFailedException(e1);
            } finally {
                IoUtils.closeQuietly(in);
            }
        } catch (KeyStoreException e1) {
            throw new SslArtifactCreationFailedException(e1);
        }

    }

    /**
     * Unlike checkKeyStoreAccess, a missing file is not checked up front; it surfaces as
     * FileNotFoundException, an IOException, and is wrapped below.
     */
    public KeyStore loadKeyStore(File keyStoreLocation, String keyStorePassword)
        throws SslArtifactCreationFailedException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = null;
            try {
                in = new FileInputStream(keyStoreLocation);
                keyStore.load(in, keyStorePassword.toCharArray());
            } finally {
                IoUtils.closeQuietly(in);
            }
            return keyStore;
        } catch (KeyStoreException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (CertificateException e) {
            throw new SslArtifactCreationFailedException(e);
        } catch (IOException e) {
            throw new SslArtifactCreationFailedException(e);
        }
    }
}
