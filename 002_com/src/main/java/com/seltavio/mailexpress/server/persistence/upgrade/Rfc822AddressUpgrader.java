package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step Rfc822AddressUpgrader: its versions, description and statements are in its bundle.
 */
public class Rfc822AddressUpgrader extends SimpleDDLUpgrader
{
	public Rfc822AddressUpgrader()
	{
		super("Rfc822AddressUpgrader");
	}
}
