package com.seltavio.mailexpress.server.persistence;

/**
 * What went wrong with the persistent storage.
 */
public enum PersistentStorageErrorType
{
	DATABASE_UPGRADE_FAILED
}
