package com.me.apm.usermanagement.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Stand-in for the monitoring application that AMAuthenticatorRealm plugs into, which can not be had here.
 * A password matches a bcrypt hash, or the hex digest, by the named algorithm (SHA-512, SHA-256,
 * MD5, ...), of the salt followed by the password.
 */
public class DefaultAuthenticationUtil {

    public static boolean validateUserPassword(String password, String stored, String salt, String algorithm) throws Exception {
        if (password == null || stored == null || algorithm == null) {
            return false;
        }
        if ("bcrypt".equalsIgnoreCase(algorithm)) {
            return BCrypt.checkpw(password, stored);
        }
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        if (salt != null) {
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(password.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII),
                stored.toLowerCase().getBytes(StandardCharsets.US_ASCII));
    }
}
