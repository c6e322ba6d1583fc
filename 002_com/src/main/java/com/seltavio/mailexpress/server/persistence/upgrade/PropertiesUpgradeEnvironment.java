/*
 * An upgrade environment backed by one connection, opened in the constructor from a
 * jdbc.properties file through PersistentStorageManager and closed by close(). The handler and
 * ending version are fixed; the intermediate version is the only mutable state. It starts at the
 * stored version and changes only through setIntermediateVersion.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageManager;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The upgrade environment of the database a jdbc.properties file names, as
 * PersistentStorageManager reads it: it starts at the stored version (1.0 where none is stored).
 */
public class PropertiesUpgradeEnvironment implements IUpgradeEnvironment, AutoCloseable
{
	private final Connection connection;
	private final IDBHandler dbHandler;
	private final PersistentStorageVersion endingVersion;
	private PersistentStorageVersion intermediateVersion;

	/** Upgrades up to the required version. */
	public PropertiesUpgradeEnvironment(final File pJdbcProperties) throws IOException, SQLException
	{
		// The ending version defaults to the version UpgradeProcessor requires.
		this(pJdbcProperties, UpgradeProcessor.getRequiredVersion());
	}

	public PropertiesUpgradeEnvironment(final File pJdbcProperties, final PersistentStorageVersion pEndingVersion) throws IOException, SQLException
	{
		// Order matters: the handler needs the open connection, and the stored version is read
		// from the schema that the handler names.
		connection = PersistentStorageManager.openConnection(pJdbcProperties);
		dbHandler = PersistentStorageManager.getDBHandler(connection);
		PersistentStorageVersion _stored = PersistentStorageVersion.getDatabaseVersion(connection, dbHandler.getDefaultSchema(connection));
		// A database with no version table or row is treated as being at 1.0.
		intermediateVersion = (_stored == null) ? new PersistentStorageVersion("1.0") : _stored;
		endingVersion = pEndingVersion;
	}

	@Override
	public Connection getConnection()
	{
		return connection;
	}

	@Override
	public IDBHandler getDBHandler()
	{
		return dbHandler;
	}

	@Override
	public PersistentStorageVersion getIntermediateVersion()
	{
		return intermediateVersion;
	}

	@Override
	public void setIntermediateVersion(final PersistentStorageVersion pVersion)
	{
		// Keeps whatever the caller last set; nothing here compares it with the ending version.
		intermediateVersion = pVersion;
	}

	@Override
	public PersistentStorageVersion getEndingVersion()
	{
		return endingVersion;
	}

	@Override
	public void close() throws SQLException
	{
		// The connection handed out by getConnection is closed too, so it must not be used
		// afterward.
		connection.close();
	}
}
