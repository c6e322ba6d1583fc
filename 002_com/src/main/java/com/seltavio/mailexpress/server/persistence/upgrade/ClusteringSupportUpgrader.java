package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step ClusteringSupportUpgrader: its versions, description and statements are in its bundle.
 */
public class ClusteringSupportUpgrader extends SimpleDDLUpgrader
{
	public ClusteringSupportUpgrader()
	{
		super("ClusteringSupportUpgrader");
	}
}
