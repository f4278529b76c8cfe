package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.util.Sp;

/**
 * Notes the SDK's lifecycle events: the last job start (Sp, last_job_start_ts).
 */
public class LifecycleHelper {
    public static final String TAG = "LifecycleHelper";

    public final Context mContext;

    /// cheap: keeps only the application context
    public static LifecycleHelper get(Context context) {
        return new LifecycleHelper(context.getApplicationContext());
    }

    public LifecycleHelper(Context context) {
        mContext = context;
    }

    public void onJobStart() {
        CLog.i(TAG, "onJobStart", "service running=" + CmtService.isRunning());
        Sp.get(mContext).edit().putLong("last_job_start_ts", Clock.now()).apply();
    }
}
