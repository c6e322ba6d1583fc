package com.seltavio.mailexpress.common;

/**
 * What the rest of the server may ask of the running bootstrap.
 */
public interface IMailExpressServer
{
	/**
	 * True when a started connector listens on that address (a host name for loopback addresses,
	 * the IP address otherwise) and port.
	 */
	boolean checkConnector(String pAddress, int pPort);

	void restart();
}
