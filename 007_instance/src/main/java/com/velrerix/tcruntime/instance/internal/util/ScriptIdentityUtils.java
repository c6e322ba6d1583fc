/*
 * Builds the launcher script names for the instance and admin commands, and one-line usage strings
 * from them. The suffix is ".bat" on Windows and ".sh" otherwise, and the OS family is checked on
 * every call.
 */
package com.velrerix.tcruntime.instance.internal.util;

public final class ScriptIdentityUtils {

    private static final String UNIX_SUFFIX = ".sh";

    private static final String WINDOWS_SUFFIX = ".bat";

    private ScriptIdentityUtils() {
    }

    public static String getUsage() {
        return getUsage("COMMAND [OPTIONS] [ARGS]");
    }

    public static String getAdminUsage() {
        return getAdminUsage("COMMAND [OPTIONS] [ARGS]");
    }

    /**
     * %n adds the platform line separator; on Linux, getUsage("create") gives
     * "tcruntime-instance.sh create" followed by a newline.
     */
    public static String getUsage(String commandName) {
        return String.format("%s %s%n", getScriptName(), commandName);
    }

    public static String getAdminUsage(String commandName) {
        return String.format("%s %s%n", getAdminScriptName(), commandName);
    }

    public static String getScriptName() {
        return String.format("tcruntime-instance%s", getExtension());
    }

    public static String getAdminScriptName() {
        return String.format("tcruntime-admin%s", getExtension());
    }

    private static String getExtension() {
        return OsFamily.current() == OsFamily.WINDOWS ? WINDOWS_SUFFIX : UNIX_SUFFIX;
    }
}
