package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.util.Sp;

/**
 * The configuration the app sees, read from the SDK's settings.
 */
public class AppConfiguration {

    /**
     * True lets logs show coordinates (PanicAlert.AlertLocation); they print as X otherwise.
     */
    public static boolean logCoordinates = false;

    public static Configuration getConfiguration(Context context) {
        return new Configuration(Sp.get(context));
    }
}
