/*
 * Joins a set of strings into lines, each line prefixed with a marker.
 */
package com.velrerix.tcruntime.instance.internal.util;

import java.util.Set;

public class StringUtils {
	
	static final String LINE_END = System.getProperty("line.separator");
	
	public static String makeList(Set<String> stringSet, String marker) {
		StringBuilder sbStr = new StringBuilder();
		int i = 0;
		for (String s : stringSet) {
			// ++i is always at least 1, so a separator comes before every item, including the
			// first; for example, {"a","b"} with marker "- " gives LINE_END+"- a"+LINE_END+"- b",
			// and an empty set gives "".
			if (++i > 0) {
				sbStr.append(StringUtils.LINE_END);
			}
			sbStr.append(marker + s);
		}
		return sbStr.toString();		
	}

}
