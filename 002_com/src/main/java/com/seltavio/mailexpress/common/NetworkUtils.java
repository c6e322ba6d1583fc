package com.seltavio.mailexpress.common;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils
{
	private NetworkUtils() {}

	/**
	 * The MAC address (xx-xx-xx-xx-xx-xx) of the first network interface that has one, or null
	 * where none has.
	 */
	public static String resolveMACAddress()
	{
		try
		{
			for (NetworkInterface _ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				byte[] _mac = _ni.getHardwareAddress();
				if ((_mac != null) && (_mac.length > 0) && !_ni.isLoopback())
				{
					StringBuilder _sb = new StringBuilder();
					for (byte _b : _mac)
					{
						_sb.append(_sb.length() == 0 ? "" : "-").append(String.format("%02X", _b));
					}
					return _sb.toString();
				}
			}
		}
		catch (SocketException pE)
		{
			// no interfaces to read
		}
		return null;
	}
}
