package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step DBOSchemaUpgrader: its versions, description and statements are in its bundle.
 */
public class DBOSchemaUpgrader extends SimpleDDLUpgrader
{
	public DBOSchemaUpgrader()
	{
		super("DBOSchemaUpgrader");
	}
}
