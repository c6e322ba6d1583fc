package com.velrerix.tcruntime.instance.internal.util;

import java.util.Comparator;

/**
 * Orders dotted versions part by part: numeric parts as numbers, so 8.5.9 comes before 8.5.10,
 * and other parts as text.
 */
public final class VersionComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int result = a[i].matches("\\d+") && b[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i])) : a[i].compareTo(b[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(a.length, b.length);
    }
}
