/*
 * Checked exception that wraps the underlying cause of any failure in creating, storing, loading
 * or checking SSL key material.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

public final class SslArtifactCreationFailedException extends Exception {

    private static final long serialVersionUID = 4958988359629532160L;

    public SslArtifactCreationFailedException(Throwable cause) {
        super(cause);
    }
}
