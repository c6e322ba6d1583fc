/*
 * Holds one bootstrap reference, shared by every thread; it stays null until setInstance is
 * called.
 */
package com.seltavio.mailexpress.common;

/**
 * Holds the running server bootstrap.
 */
public final class MailExpressServerInstance
{
	/**
	 * volatile, so an instance set on the server's thread is seen by readers on other threads.
	 */
	private static volatile IMailExpressServer instance;

	private MailExpressServerInstance() {}

	public static IMailExpressServer getInstance()
	{
		return instance;
	}

	public static void setInstance(final IMailExpressServer pInstance)
	{
		instance = pInstance;
	}
}
