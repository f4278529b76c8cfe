package com.talvario.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.Sdk;

/**
 * The SDK's shared preferences. Settings are kept as strings, as the configuration fetch stores
 * them; the getPreferenceAs helpers parse them and fall back to the default.
 */
public class Sp {
    public static final String PREFS_NAME = "com.talvario.sdk";

    /// requires Sdk.init
    public static SharedPreferences get() {
        return get(Sdk.getContext());
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getPreferenceAsLong(SharedPreferences sp, long defaultValue, String key, String defaultString) {
        try {
            return Long.parseLong(sp.getString(key, defaultString).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /// a value that is not a number above zero gives the default
    public static int getPreferenceAsPositiveInteger(SharedPreferences sp, int defaultValue, String key, String defaultString) {
        try {
            int value = Integer.parseInt(sp.getString(key, defaultString).trim());
            return value > 0 ? value : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static boolean getPreferenceAsBoolean(SharedPreferences sp, String key, boolean defaultValue) {
        return Boolean.parseBoolean(sp.getString(key, String.valueOf(defaultValue)).trim());
    }
}
