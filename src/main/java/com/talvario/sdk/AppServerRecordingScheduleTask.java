/*
 * GET of the fleet's recording schedule, parsed as RecordingSchedule and stored as JSON under
 * SCHEDULE in the SDK's preferences. Network errors are ignored here and surface only as
 * makeRequest's status.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

/**
 * Fetches the fleet's drive recording schedule and stores it (Sp, SCHEDULE), where
 * FleetScheduleManager.onScheduleFetched picks it up.
 */
public class AppServerRecordingScheduleTask extends AppServerTask<Void, RecordingSchedule> {
    public static final String TAG = "AppServerRecordingScheduleTask";
    /**
     * Preference key holding the schedule as a Gson JSON string.
     */
    public static final String SCHEDULE = "fleet_recording_schedule";

    public AppServerRecordingScheduleTask(Context context) {
        super(context, null, null, RecordingSchedule.class, TAG);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/get_drive_recording_schedule";
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
    }

    @Override
    public NetworkResultStatus handleResult(RecordingSchedule schedule) {
        // An empty 2xx body leaves the response null. That counts as a local failure and keeps any
        // schedule stored earlier.
        if (schedule == null) {
            return NetworkResultStatus.LOCAL_FAILURE;
        }
        // commit writes synchronously, so the schedule is on disk before SUCCESS returns; this
        // runs on makeRequest's thread.
        Sp.get(mContext).edit().putString(SCHEDULE, GsonHelper.getGson().toJson(schedule)).commit();
        return NetworkResultStatus.SUCCESS;
    }
}
