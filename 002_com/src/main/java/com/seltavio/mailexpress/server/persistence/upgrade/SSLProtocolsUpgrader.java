package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step SSLProtocolsUpgrader: its versions, description and statements are in its bundle.
 */
public class SSLProtocolsUpgrader extends SimpleDDLUpgrader
{
	public SSLProtocolsUpgrader()
	{
		super("SSLProtocolsUpgrader");
	}
}
