package com.seltavio.mailexpress.server.persistence.handler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What differs between the databases the server runs on.
 */
public interface IDBHandler
{
	/** The database type; it names the statements an upgrader runs on it. */
	String getDBType();

	/** The schema the server's tables live in. */
	String getDefaultSchema(Connection pConnection) throws SQLException;
}
