package com.adventnet.appmanager.util;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. */
public class EnterpriseUtil {

    /** An enterprise admin server when -Dam.adminserver=true. */
    public static boolean isAdminServer() {
        return Boolean.getBoolean("am.adminserver");
    }

    /** The server key check: this stand-in has no key and refuses every one. */
    public static boolean authenticateKey(String key, boolean isEncrypted) {
        return false;
    }
}
