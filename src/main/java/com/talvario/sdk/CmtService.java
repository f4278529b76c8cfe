package com.talvario.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The SDK's long-running service; the app runs it through its own subclass.
 */
public class CmtService extends Service {
    public static final String TAG = "CmtService";

    public static volatile boolean sRunning = false;

    public static boolean isRunning() {
        return sRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Sdk.init(this, TAG);
        sRunning = true;
        PowerButtonPanicAlertTrigger.get(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
