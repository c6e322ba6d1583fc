package com.seltavio.common.application;

import java.io.File;

/**
 * Superclass of an application: its state (one object for the whole life), its names, version
 * number and configuration directory.
 */
public abstract class Application
{
	private final ApplicationState applicationState = new ApplicationState();
	private String applicationNameInternal;
	private String applicationNameExternal;
	private String versionNumber;
	private File configurationDirectory;

	public ApplicationState getApplicationState()
	{
		return applicationState;
	}

	public void setApplicationState(final ApplicationStateEnum pState)
	{
		applicationState.setState(pState);
	}

	public String getApplicationNameInternal()
	{
		return applicationNameInternal;
	}

	public void setApplicationNameInternal(final String pName)
	{
		applicationNameInternal = pName;
	}

	public String getApplicationNameExternal()
	{
		return applicationNameExternal;
	}

	public void setApplicationNameExternal(final String pName)
	{
		applicationNameExternal = pName;
	}

	public String getVersionNumber()
	{
		return versionNumber;
	}

	public void setVersionNumber(final String pVersionNumber)
	{
		versionNumber = pVersionNumber;
	}

	public File getConfigurationDirectory()
	{
		return configurationDirectory;
	}

	public void setConfigurationDirectory(final File pDirectory)
	{
		configurationDirectory = pDirectory;
	}

	/**
	 * Restarts the application.
	 */
	public abstract void restart();
}
