/*
 * A checked exception that carries a PersistentStorageErrorType together with its message. A cause
 * is optional: the two-argument constructor passes null.
 */
package com.seltavio.mailexpress.server.persistence;

public class PersistentStorageException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final PersistentStorageErrorType errorType;

	public PersistentStorageException(final PersistentStorageErrorType pErrorType, final String pMessage)
	{
		this(pErrorType, pMessage, null);
	}

	public PersistentStorageException(final PersistentStorageErrorType pErrorType, final String pMessage, final Throwable pCause)
	{
		super(pMessage, pCause);
		errorType = pErrorType;
	}

	public PersistentStorageErrorType getErrorType()
	{
		return errorType;
	}
}
