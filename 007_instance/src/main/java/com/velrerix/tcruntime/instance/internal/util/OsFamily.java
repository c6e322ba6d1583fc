package com.velrerix.tcruntime.instance.internal.util;

/**
 * The families of operating systems the tools tell apart.
 */
public enum OsFamily {
    UNIX, WINDOWS;

    /** The family of the running system, from {@code os.name}. */
    public static OsFamily current() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? WINDOWS : UNIX;
    }
}
