/*
 * Reads a jdbc.properties file to open a database connection and picks the handler for that
 * database; only PostgreSQL is accepted. isPersistentStorageValid chains the calls: connect, ask
 * the handler for the default schema, read the stored version there and compare it with
 * UpgradeProcessor's required version. It reports any failure along the way as false instead of
 * throwing.
 */
package com.seltavio.mailexpress.server.persistence;

import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;
import com.seltavio.mailexpress.server.persistence.handler.PostgreSQLHandler;
import com.seltavio.mailexpress.server.persistence.upgrade.UpgradeProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the web application's database, named by its jdbc.properties (url, username, password).
 */
public final class PersistentStorageManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PersistentStorageManager.class);

	private PersistentStorageManager() {}

	/**
	 * Connects to the database that a jdbc.properties file names.
	 */
	public static Connection openConnection(final File pJdbcProperties) throws IOException, SQLException
	{
		Properties _properties = new Properties();
		// The properties stream is closed once loading is done, before any connection is
		// attempted.
		try (InputStream _in = new FileInputStream(pJdbcProperties))
		{
			_properties.load(_in);
		}
		// An absent password key becomes an empty string; url and username are passed on exactly
		// as they were read.
		return DriverManager.getConnection(_properties.getProperty("url"), _properties.getProperty("username"),
				_properties.getProperty("password", ""));
	}

	/**
	 * The handler for the database behind a connection.
	 */
	public static IDBHandler getDBHandler(final Connection pConnection) throws SQLException
	{
		String _product = pConnection.getMetaData().getDatabaseProductName();
		// The product name is compared without case. Any other database throws SQLException, which
		// isPersistentStorageValid catches, so the result there is false.
		if (!"PostgreSQL".equalsIgnoreCase(_product))
		{
			throw new SQLException("Unsupported database: " + _product);
		}
		return new PostgreSQLHandler();
	}

	/**
	 * True when the database can be reached and stores the version the server requires.
	 */
	public static boolean isPersistentStorageValid(final File pJdbcProperties)
	{
		try (Connection _connection = openConnection(pJdbcProperties))
		{
			PersistentStorageVersion _version = PersistentStorageVersion.getDatabaseVersion(_connection,
					getDBHandler(_connection).getDefaultSchema(_connection));
			// The version is null when no version table or row exists, and equals then gives
			// false. The comparison is numeric, so a stored "94" matches a required "94.0".
			boolean _valid = UpgradeProcessor.getRequiredVersion().equals(_version);
			LOGGER.info("Persistent storage version " + _version + ", required " + UpgradeProcessor.getRequiredVersion());
			return _valid;
		}
		catch (IOException | SQLException pE)
		{
			// IO and SQL failures are logged and turned into false, and the connection is closed
			// by the try. Other runtime errors, such as a non-numeric stored version, are not
			// caught here.
			LOGGER.error("Could not check the persistent storage named by " + pJdbcProperties, pE);
			return false;
		}
	}
}
