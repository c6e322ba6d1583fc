package com.velrerix.tcruntime.instance.internal.ssl;

/**
 * Makes a key and its certificate.
 */
public interface SslArtifactCreator {

    SslArtifactHolder createArtifacts() throws SslArtifactCreationFailedException;
}
