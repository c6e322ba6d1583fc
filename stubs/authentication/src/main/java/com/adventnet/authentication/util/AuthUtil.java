package com.adventnet.authentication.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adventnet.authentication.Credential;

/**
 * Stand-in for the served application's credential store, which can't be had here: it keeps
 * the credential it is given under its single sign-on id.
 */
public class AuthUtil {

    private static final Map<String, Credential> CREDENTIALS = new ConcurrentHashMap<String, Credential>();

    public static void addUserCredential(String ssoId, Credential credential) {
        CREDENTIALS.put(ssoId, credential);
    }

    public static Credential getUserCredential(String ssoId) {
        return CREDENTIALS.get(ssoId);
    }
}
