package com.seltavio.common.log4j;

import com.seltavio.common.util.ISystemLog;

import org.apache.log4j.Logger;

/**
 * A system log written through log4j under the application's name.
 */
public class Log4JSystemLog implements ISystemLog
{
	private final Logger logger;

	/**
	 * @param pEnabled whether the log is written at all
	 */
	public Log4JSystemLog(final boolean pEnabled, final String pApplicationName, final String pVersionNumber)
	{
		logger = Logger.getLogger("SystemLog." + pApplicationName);
		if (pEnabled)
		{
			logger.info(pApplicationName + " " + pVersionNumber);
		}
	}
}
