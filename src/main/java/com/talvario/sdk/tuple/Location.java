/*
 * Copies an Android location fix into an immutable tuple and tags it with its provider. Locations
 * compares epoch with the clock to drop old fixes.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.internal.types.LocationSource;

/**
 * One location fix: epoch in milliseconds, coordinates, accuracy in metres and speed in m/s.
 */
public class Location extends Tuple {
    public final long epoch;
    public final double lat;
    public final double lon;
    public final float acc;
    public final float sp;
    public final LocationSource source;

    public Location(android.location.Location location, LocationSource source) {
        this.epoch = location.getTime();
        this.lat = location.getLatitude();
        this.lon = location.getLongitude();
        this.acc = location.getAccuracy();
        this.sp = location.getSpeed();
        this.source = source;
    }

    @Override
    public String toString() {
        // The text holds time, accuracy, speed and source but no latitude or longitude.
        return "Location{epoch=" + epoch + ", acc=" + acc + ", sp=" + sp + ", source=" + source + '}';
    }
}
