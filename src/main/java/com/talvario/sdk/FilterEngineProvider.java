package com.talvario.sdk;

import android.content.Context;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.FilterEngine.FilterEngineStandIn;

/**
 * Gives the process's filter engine, the one the SDK records drive data into. The native engine
 * can't be had here; its stand-in (stubs/) is used.
 */
public class FilterEngineProvider {
    public static FilterEngineIF sInstance;

    public static synchronized FilterEngineIF get() {
        if (sInstance == null) {
            sInstance = new FilterEngineStandIn();
        }
        return sInstance;
    }

    public static FilterEngineIF get(Context context) {
        return get();
    }
}
