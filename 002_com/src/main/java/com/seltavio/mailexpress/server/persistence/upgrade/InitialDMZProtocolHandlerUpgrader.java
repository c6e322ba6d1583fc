package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step InitialDMZProtocolHandlerUpgrader: its versions, description and statements are in its bundle.
 */
public class InitialDMZProtocolHandlerUpgrader extends SimpleDDLUpgrader
{
	public InitialDMZProtocolHandlerUpgrader()
	{
		super("InitialDMZProtocolHandlerUpgrader");
	}
}
