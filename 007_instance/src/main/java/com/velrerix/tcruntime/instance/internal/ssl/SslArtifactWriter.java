package com.velrerix.tcruntime.instance.internal.ssl;

import java.util.Set;

/**
 * Stores a key and its certificate in the instance.
 */
public interface SslArtifactWriter {

    /** The files written, relative to the instance. */
    Set<String> getModifiedFilePaths();

    void writeArtifacts(SslArtifactHolder sslArtifactHolder) throws SslArtifactCreationFailedException;
}
