package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step Tomcat6032Upgrader: its versions, description and statements are in its bundle.
 */
public class Tomcat6032Upgrader extends SimpleDDLUpgrader
{
	public Tomcat6032Upgrader()
	{
		super("Tomcat6032Upgrader");
	}
}
