/*
 * Points at server.xml under the catalina.base system property, or under the working directory
 * when that property is unset.
 */
package com.seltavio.mailexpress.common;

import java.io.File;

/**
 * The server configuration file, ${catalina.base}/conf/server.xml.
 */
public class ServerXMLConfiguration
{
	/**
	 * Resolved once, when the instance is built, so later changes to catalina.base do not move it.
	 */
	private final File configFile = new File(new File(System.getProperty("catalina.base", System.getProperty("user.dir")), "conf"), "server.xml");

	public File getConfigFile()
	{
		return configFile;
	}

	public boolean configFileAvailable()
	{
		return configFile.isFile() && configFile.canRead();
	}
}
