package com.adventnet.appmanager.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. It keeps a token per user and service. */
public class UserScopeUtil {

    public enum SERVICE_DETAILS {
        Site24x7
    }

    private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

    public static void userTokenHandler(long userId, String role, String restrictedAdmin, boolean isNewUser,
            SERVICE_DETAILS service) {
        TOKENS.put(userId + "/" + service, AMSecurityUtil.getRandomHexString(32));
    }
}
