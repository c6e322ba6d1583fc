package com.seltavio.common.application;

/**
 * The states of an application's life, in order.
 */
public enum ApplicationStateEnum
{
	UNINITIALIZED,
	INITIALIZING,
	INITIALIZED,
	STARTING,
	STARTED,
	STOPPING,
	STOPPED
}
