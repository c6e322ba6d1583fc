package com.sl.gmsjrt;

/**
 * Stand-in for the vendor library's text utility, which can't be had here and whose scrambling
 * scheme is unknown. It decodes nothing: a configured password is used as given.
 */
public class GmsTextUtil {

    public static String unscramble(String text, String key) {
        return text;
    }
}
