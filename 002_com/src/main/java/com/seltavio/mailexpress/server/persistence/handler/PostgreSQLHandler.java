/*
 * Supplies "postgresql" as the type that selects statement keys, and takes the connection's
 * current schema as the default.
 */
package com.seltavio.mailexpress.server.persistence.handler;

import java.sql.Connection;
import java.sql.SQLException;

public class PostgreSQLHandler implements IDBHandler
{
	@Override
	public String getDBType()
	{
		return "postgresql";
	}

	@Override
	public String getDefaultSchema(final Connection pConnection) throws SQLException
	{
		return pConnection.getSchema();
	}
}
