package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * The SDK's own settings, as the configuration fetch stores them.
 */
public class InternalConfiguration {
    public static InternalConfiguration sInstance;

    public final SharedPreferences mSp;

    public static synchronized InternalConfiguration get(Context context) {
        if (sInstance == null) {
            sInstance = new InternalConfiguration(context.getApplicationContext());
        }
        return sInstance;
    }

    public InternalConfiguration(Context context) {
        mSp = Sp.get(context);
    }
}
