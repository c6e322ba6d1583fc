package com.seltavio.common.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationUtils
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationUtils.class);

	private ApplicationUtils() {}

	/**
	 * Logs every system property, sorted by name.
	 */
	public static void dumpSystemProperties()
	{
		for (Map.Entry<Object, Object> _e : new TreeMap<Object, Object>(System.getProperties()).entrySet())
		{
			LOGGER.debug(_e.getKey() + "=" + _e.getValue());
		}
	}

	/**
	 * Returns the first line of the version file (relative to the working directory), or the
	 * default when the file is missing, unreadable or empty.
	 */
	public static String initializeVersionNumber(final String pDefault, final String pVersionFile, final Logger pLogger)
	{
		File _file = new File(pVersionFile);
		try (BufferedReader _reader = new BufferedReader(new FileReader(_file)))
		{
			String _line = _reader.readLine();
			if ((_line != null) && !_line.trim().isEmpty())
			{
				pLogger.info("Version " + _line.trim() + " read from " + _file.getAbsolutePath());
				return _line.trim();
			}
		}
		catch (IOException pIOE)
		{
			pLogger.warn("Could not read " + _file.getAbsolutePath() + ": " + pIOE.getMessage());
		}
		pLogger.info("Using the default version " + pDefault);
		return pDefault;
	}
}
