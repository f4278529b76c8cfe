package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * Tells whether the phone is still: it is when no movement was reported for the stillness window
 * (setting stillness_window_ms, default 10 minutes).
 */
public class StillnessDetector {
    public static StillnessDetector sInstance;

    public final Context mContext;
    public boolean mIsStill;

    public static synchronized StillnessDetector get(Context context) {
        if (sInstance == null) {
            sInstance = new StillnessDetector(context.getApplicationContext());
        }
        return sInstance;
    }

    public StillnessDetector(Context context) {
        mContext = context;
    }

    /// reported on each sign of movement (a moving location fix, the motion sensors)
    public void onMovement() {
        Sp.get(mContext).edit().putLong("last_movement_ts", Clock.now()).commit();
    }

    /// decides from the last movement whether the phone is still now
    public synchronized void setStill() {
        SharedPreferences sp = Sp.get(mContext);
        long window = Sp.getPreferenceAsLong(sp, 600000L, "stillness_window_ms", "600000");
        mIsStill = Clock.now() - sp.getLong("last_movement_ts", 0L) >= window;
    }

    public synchronized boolean isStill() {
        return mIsStill;
    }
}
