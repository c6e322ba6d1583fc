package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;

import java.sql.Connection;

/**
 * The database an upgrade runs on and how far it has come.
 */
public interface IUpgradeEnvironment
{
	Connection getConnection();

	IDBHandler getDBHandler();

	/** The version the database is at now. */
	PersistentStorageVersion getIntermediateVersion();

	void setIntermediateVersion(PersistentStorageVersion pVersion);

	/** The version the upgrade ends at. */
	PersistentStorageVersion getEndingVersion();
}
