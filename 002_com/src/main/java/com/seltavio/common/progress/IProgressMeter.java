package com.seltavio.common.progress;

/**
 * Reports the progress of a long task made of steps.
 */
public interface IProgressMeter
{
	/** Sets the range of the steps to come. */
	void initialize(int pMinimum, int pMaximum);

	/** Tells what the current step does. */
	void setMessage(String pMessage);

	/** Counts one step as done. */
	void increment();
}
