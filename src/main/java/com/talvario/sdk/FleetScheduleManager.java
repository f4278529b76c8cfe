package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.RecordingSchedule;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

/**
 * Holds the fleet's drive recording schedule in force.
 */
public class FleetScheduleManager {
    public static final String TAG = "FleetScheduleManager";

    public static FleetScheduleManager sInstance;

    /// null until a schedule is fetched
    public RecordingSchedule mSchedule;

    public static synchronized FleetScheduleManager get(Context context) {
        if (sInstance == null) {
            sInstance = new FleetScheduleManager();
        }
        return sInstance;
    }

    /// takes up the schedule AppServerRecordingScheduleTask stored
    public synchronized void onScheduleFetched(Context context) {
        String json = Sp.get(context).getString(AppServerRecordingScheduleTask.SCHEDULE, null);
        mSchedule = json == null ? null : GsonHelper.getGson().fromJson(json, RecordingSchedule.class);
        CLog.i(TAG, "onScheduleFetched", String.valueOf(mSchedule));
    }
}
