/*
 * Carries a generated private key and certificate from the creator to the writer. The
 * package-private constructor means only this package builds one, and both fields are fixed once
 * set.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A private key and its certificate.
 */
public final class SslArtifactHolder {

    private final PrivateKey privateKey;
    private final Certificate certificate;

    SslArtifactHolder(PrivateKey privateKey, Certificate certificate) {
        this.privateKey = privateKey;
        this.certificate = certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
