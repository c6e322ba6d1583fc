package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step TomcatMemoryLeakListenerUpgrader: its versions, description and statements are in its bundle.
 */
public class TomcatMemoryLeakListenerUpgrader extends SimpleDDLUpgrader
{
	public TomcatMemoryLeakListenerUpgrader()
	{
		super("TomcatMemoryLeakListenerUpgrader");
	}
}
