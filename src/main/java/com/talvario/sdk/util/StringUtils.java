package com.talvario.sdk.util;

public class StringUtils {

    /// keeps ids short in logs: the first 8 characters, e.g. "1B2C3D4E..."
    public static String getShortenedString(String s) {
        if (s == null || s.length() <= 8) {
            return s;
        }
        return s.substring(0, 8) + "...";
    }
}
