package com.adventnet.appmanager.util;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. What the application keeps per request thread. */
public class MyThreadLocal {

    private static final ThreadLocal<Boolean> IS_OPM = new ThreadLocal<Boolean>();
    private static final ThreadLocal<String> USER_NAME = new ThreadLocal<String>();

    public static boolean getIsOpm() {
        return Boolean.TRUE.equals(IS_OPM.get());
    }

    public static void removeIsOpm() {
        IS_OPM.remove();
    }

    public static void setUserName(String userName) {
        USER_NAME.set(userName);
    }
}
