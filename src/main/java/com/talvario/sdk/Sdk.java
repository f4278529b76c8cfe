package com.talvario.sdk;

import android.content.Context;

/**
 * Entry point of the SDK. Every component that may start the process (application, services,
 * jobs) calls init first; it keeps the application context for the calls that take none.
 */
public class Sdk {
    public static final String TAG = "Sdk";

    public static Context sAppContext;

    public static void init(Context context, String sessionId) {
        init(context, sessionId, null);
    }

    public static synchronized void init(Context context, String sessionId, String reason) {
        sAppContext = context.getApplicationContext();
        CLog.i(TAG, "init", sessionId + (reason != null ? " " + reason : ""));
    }

    public static Context getContext() {
        return sAppContext;
    }
}
