package com.calvodex.appmanager.plugin;

import com.adventnet.appmanager.util.AMSecurityUtil;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. */
public class PluginUtil {

    private static final String EAR_KEY = System.getProperty("am.plugin.earKey", AMSecurityUtil.getRandomHexString(32));

    /** Runs as a plug-in of the network monitor when -Dam.plugin=true. */
    public static boolean isPlugin() {
        return Boolean.getBoolean("am.plugin");
    }

    /** The key the auth token is encrypted with (-Dam.plugin.earKey, else one made at start). */
    public static String getEARKeyForAuthToken() {
        return EAR_KEY;
    }
}
