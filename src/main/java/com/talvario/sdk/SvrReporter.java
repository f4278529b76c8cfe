package com.talvario.sdk;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.firebase.jobdispatcher.Trigger;
import com.talvario.sdk.internal.types.LocationSource;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.GsonHelper;

/**
 * Hands a stolen-vehicle-recovery beacon seen by the phone to SvrUploadJobService, which sends it
 * from the job's extras.
 */
public class SvrReporter {
    public static final String TAG = "SvrReporter";

    /// location may be null
    public static void report(Context context, String mac, int beaconType, android.location.Location location) {
        long ts = Clock.now();
        Bundle extras = new Bundle();
        extras.putString("mac", mac);
        extras.putLong("ts", ts);
        extras.putInt("beacon", beaconType);
        if (location != null) {
            LocationSource source = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationSource.GPS : LocationSource.NETLOC;
            extras.putString("location", GsonHelper.getGson().toJson(new Location(location, source)));
        }
        FirebaseJobSchedulerUtils.schedule(TAG, FirebaseJobSchedulerUtils.get(context).newJobBuilder()
                .setService(SvrUploadJobService.class).setTag("SvrUploadJobService-" + mac + "-" + ts).setTrigger(Trigger.NOW)
                .setExtras(extras).build());
    }
}
