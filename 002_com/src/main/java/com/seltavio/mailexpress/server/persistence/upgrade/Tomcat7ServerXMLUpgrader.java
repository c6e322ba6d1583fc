package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step Tomcat7ServerXMLUpgrader: its versions, description and statements are in its bundle.
 */
public class Tomcat7ServerXMLUpgrader extends SimpleDDLUpgrader
{
	public Tomcat7ServerXMLUpgrader()
	{
		super("Tomcat7ServerXMLUpgrader");
	}
}
