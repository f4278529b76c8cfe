package com.talvario.sdk.internal.types;

/**
 * Where the vehicle of a tag is now: the last location seen with the tag (epoch ms, degrees,
 * accuracy in metres, speed in m/s).
 */
public class LiveTracking {
    public final String mac;
    public final long ts;
    public final double lat;
    public final double lon;
    public final float acc;
    public final float sp;

    public LiveTracking(String mac, long ts, double lat, double lon, float acc, float sp) {
        this.mac = mac;
        this.ts = ts;
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.sp = sp;
    }
}
