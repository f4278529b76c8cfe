package com.talvario.sdk;

import android.content.Context;
import android.os.Bundle;

import com.firebase.jobdispatcher.Trigger;
import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

/**
 * Keeps, per tag, where its vehicle was last seen (Sp), and has LiveTrackingJobService post it.
 */
public class LiveTracker {
    public static final String TAG = "LiveTracker";

    /// a location seen while the tag with this MAC is with the phone
    public static void update(Context context, String mac, android.location.Location location) {
        LiveTracking liveTracking = new LiveTracking(mac, location.getTime(), location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getSpeed());
        Sp.get(context).edit().putString("live_tracking_" + mac, GsonHelper.getGson().toJson(liveTracking)).commit();
        Bundle extras = new Bundle();
        extras.putString("MAC", mac);
        FirebaseJobSchedulerUtils.schedule(TAG, FirebaseJobSchedulerUtils.get(context).newJobBuilder()
                .setService(LiveTrackingJobService.class).setTag("LiveTracking-" + mac).setTrigger(Trigger.NOW)
                .setExtras(extras).build());
    }

    /// the tag's last location, or null when none was seen
    public static LiveTracking getLiveTracking(Context context, String mac) {
        String json = Sp.get(context).getString("live_tracking_" + mac, null);
        return json == null ? null : GsonHelper.getGson().fromJson(json, LiveTracking.class);
    }
}
