package com.adventnet.iam.security;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. */
public class SecurityUtil {

    /** True for a value that is set: not null and not blank. */
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
