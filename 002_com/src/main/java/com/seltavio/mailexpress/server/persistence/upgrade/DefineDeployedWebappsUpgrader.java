package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step DefineDeployedWebappsUpgrader: its versions, description and statements are in its bundle.
 */
public class DefineDeployedWebappsUpgrader extends SimpleDDLUpgrader
{
	public DefineDeployedWebappsUpgrader()
	{
		super("DefineDeployedWebappsUpgrader");
	}
}
