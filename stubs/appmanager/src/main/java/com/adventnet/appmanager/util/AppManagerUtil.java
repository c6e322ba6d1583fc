package com.adventnet.appmanager.util;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. It keeps, for the current thread, the user whose language it speaks. */
public class AppManagerUtil {

    private static final ThreadLocal<String> LANGUAGE_USER = new ThreadLocal<String>();

    public static void changeLanguageThread(String userName) {
        LANGUAGE_USER.set(userName);
    }
}
