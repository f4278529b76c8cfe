package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.tuple.FraudTuple;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.Sp;

/**
 * Looks for states the SDK should not be in. A drive still recording while the SDK service is not
 * running lost its recorder: it is marked interrupted (TRIP_INTERRUPTED), so it ends unless it
 * resumes within interrupted_trip_wait_seconds (default 600).
 */
public class AnomalyChecker {
    public static final String TAG = "AnomalyChecker";

    public final Context mContext;

    /// cheap: keeps only the application context
    public static AnomalyChecker get(Context context) {
        return new AnomalyChecker(context.getApplicationContext());
    }

    public AnomalyChecker(Context context) {
        mContext = context;
    }

    public void checkNow(String reason) {
        TripSummary drive = DriveDb.get(mContext).getRecordingDriveSummary();
        CLog.i(TAG, "checkNow", reason + " running=" + CmtService.isRunning() + " drive=" + (drive != null ? drive.driveId : null));
        if (drive != null && !CmtService.isRunning()) {
            FraudEventRecorder.record(FraudTuple.FraudEvent.TRIP_INTERRUPTED);
            DriveDb.get(mContext).interruptDrive(drive.driveId,
                    Sp.getPreferenceAsPositiveInteger(Sp.get(mContext), 600, "interrupted_trip_wait_seconds", "600"));
        }
    }
}
