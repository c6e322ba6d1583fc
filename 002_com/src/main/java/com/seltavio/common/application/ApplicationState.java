package com.seltavio.common.application;

/**
 * The state of an application. One object is kept for the application's whole life, so callers
 * may lock on it while they check and change the state.
 */
public final class ApplicationState
{
	private volatile ApplicationStateEnum state = ApplicationStateEnum.UNINITIALIZED;

	public ApplicationStateEnum getState()
	{
		return state;
	}

	public void setState(final ApplicationStateEnum pState)
	{
		state = pState;
	}
}
