/*
 * Helpers around the log4j root logger. addRootConsoleAppender attaches a named console appender
 * that gives early output, and removeRootConsoleAppender takes it off by that same name.
 * initializeLogging then applies an XML configuration through DOMConfigurator.
 */
package com.seltavio.common.log4j;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.xml.DOMConfigurator;

public final class LoggingUtils
{
	private static final String ROOT_CONSOLE_APPENDER = "RootConsoleAppender";

	private LoggingUtils() {}

	/**
	 * Sends the root logger's output to the console until logging is configured.
	 */
	public static void addRootConsoleAppender()
	{
		// The name check keeps repeated calls from adding a second console appender, which would
		// print every line twice.
		if (Logger.getRootLogger().getAppender(ROOT_CONSOLE_APPENDER) == null)
		{
			Appender _appender = new ConsoleAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"));
			_appender.setName(ROOT_CONSOLE_APPENDER);
			Logger.getRootLogger().addAppender(_appender);
		}
	}

	public static void removeRootConsoleAppender()
	{
		Logger.getRootLogger().removeAppender(ROOT_CONSOLE_APPENDER);
	}

	/**
	 * Configures log4j from an XML file.
	 */
	public static void initializeLogging(final String pXmlPath)
	{
		DOMConfigurator.configure(pXmlPath);
	}
}
