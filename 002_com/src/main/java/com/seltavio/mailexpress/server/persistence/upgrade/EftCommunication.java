package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step EftCommunication: its versions, description and statements are in its bundle.
 */
public class EftCommunication extends SimpleDDLUpgrader
{
	public EftCommunication()
	{
		super("EftCommunication");
	}
}
