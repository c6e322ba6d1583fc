/*
 * Creates an empty ArrayList, with the element type taken from the call site.
 */
package com.seltavio.mailexpress.common;

import java.util.ArrayList;
import java.util.List;

public final class Kit
{
	private Kit() {}

	public static <T> List<T> newArrayList()
	{
		return new ArrayList<T>();
	}
}
