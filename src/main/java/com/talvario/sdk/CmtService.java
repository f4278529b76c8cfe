package com.talvario.sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.talvario.sdk.tuple.FraudTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;

/**
 * The SDK's long-running service; the app runs it through its own subclass. Starting it schedules
 * the SDK's recurring jobs; while it runs, the SDK hears the phone's motion and unlocks.
 */
public class CmtService extends Service {
    public static final String TAG = "CmtService";

    public static volatile boolean sRunning = false;

    /// the phone unlocks, recorded for DistractionProcessor to count
    public final BroadcastReceiver mUserPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FraudEventRecorder.record(FraudTuple.FraudEvent.USER_PRESENT);
        }
    };

    public static boolean isRunning() {
        return sRunning;
    }

    /// true while a drive is recording (requires Sdk.init)
    public static boolean isInDrive() {
        return DriveDb.get(Sdk.getContext()).getRecordingDriveSummary() != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Sdk.init(this, TAG);
        sRunning = true;

        // the recurring jobs
        SyncJobService.scheduleRecurring(this);
        BatteryChargingJobService.scheduleRecurring(this);
        ConfigFetchJobService.schedule(this);
        DistractionJobService.schedule(this);
        Configuration configuration = AppConfiguration.getConfiguration(this);
        if (configuration.isFleetUser()) {
            FleetScheduleJobService.fetch(this);
            FleetScheduleJobService.schedule(this);
        } else {
            FleetScheduleJobService.cancel(this);
        }
        // the stillness check is for tag drive detectors only (see PhoneIsIdleJobService)
        if (configuration.getActiveDriveDetector() == DriveDetectorType.TAG
                || configuration.getActiveDriveDetector() == DriveDetectorType.EXTERNAL_WITH_TAG) {
            PhoneIsIdleJobService.scheduleStillnessCheck(this);
        }
        // the power-button panic trigger, armed while a tag is connected
        PowerButtonPanicAlertTrigger.get(this);
        StillnessDetector.get(this).start();
        registerReceiver(mUserPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        StillnessDetector.get(this).stop();
        unregisterReceiver(mUserPresentReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
