package com.seltavio.mailexpress.server.persistence.upgrade;

/**
 * The upgrade step Tomcat7029ServerXMLUpgrader: its versions, description and statements are in its bundle.
 */
public class Tomcat7029ServerXMLUpgrader extends SimpleDDLUpgrader
{
	public Tomcat7029ServerXMLUpgrader()
	{
		super("Tomcat7029ServerXMLUpgrader");
	}
}
