package com.adventnet.appmanager.util;

import java.security.SecureRandom;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. */
public class AMSecurityUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** True for a path that climbs out of its folder. */
    public static boolean checkPathTraversal(String path) {
        return path != null && (path.contains("../") || path.contains("..\\"));
    }

    public static String getRandomHexString(int length) {
        StringBuilder hex = new StringBuilder(length);
        while (hex.length() < length) {
            hex.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return hex.toString();
    }
}
