package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step MultiIpPortBindingUpgrader: its versions, description and statements are in its bundle.
 */
public class MultiIpPortBindingUpgrader extends SimpleDDLUpgrader
{
	public MultiIpPortBindingUpgrader()
	{
		super("MultiIpPortBindingUpgrader");
	}
}
