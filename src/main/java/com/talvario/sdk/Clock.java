package com.talvario.sdk;

import android.os.SystemClock;

public class Clock {

    /// wall-clock time in epoch milliseconds
    public static long now() {
        return System.currentTimeMillis();
    }

    /// milliseconds since boot, including deep sleep
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
