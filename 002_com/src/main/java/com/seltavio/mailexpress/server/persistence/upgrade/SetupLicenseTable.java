package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step SetupLicenseTable: its versions, description and statements are in its bundle.
 */
public class SetupLicenseTable extends SimpleDDLUpgrader
{
	public SetupLicenseTable()
	{
		super("SetupLicenseTable");
	}
}
