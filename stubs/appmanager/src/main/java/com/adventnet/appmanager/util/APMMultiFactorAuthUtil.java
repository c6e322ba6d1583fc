package com.adventnet.appmanager.util;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here. It gives each new user a TOTP secret (20 random bytes, Base32). */
public class APMMultiFactorAuthUtil {

    private static final Map<Long, String> SECRETS = new ConcurrentHashMap<Long, String>();

    public static void handleNewUserTOTP(long userId) {
        byte[] secret = new byte[20];
        new SecureRandom().nextBytes(secret);
        StringBuilder base32 = new StringBuilder();
        for (int bit = 0; bit < secret.length * 8; bit += 5) {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                int b = bit + i;
                value = (value << 1) | (b < secret.length * 8 ? (secret[b / 8] >> (7 - b % 8)) & 1 : 0);
            }
            base32.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(value));
        }
        SECRETS.putIfAbsent(userId, base32.toString());
    }
}
