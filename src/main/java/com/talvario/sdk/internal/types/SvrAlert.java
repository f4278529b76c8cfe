package com.talvario.sdk.internal.types;

import com.talvario.sdk.tuple.Location;

/**
 * A stolen-vehicle-recovery beacon seen by the phone: when (epoch ms), its MAC, where (may be
 * null) and its kind.
 */
public class SvrAlert {
    public final long ts;
    public final String mac;
    public final Location location;
    public final SvrBeaconType beaconType;

    public SvrAlert(long ts, String mac, Location location, SvrBeaconType beaconType) {
        this.ts = ts;
        this.mac = mac;
        this.location = location;
        this.beaconType = beaconType;
    }

    @Override
    public String toString() {
        return "SvrAlert{ts=" + ts + ", mac=" + mac + ", location=" + location + ", beaconType=" + beaconType + '}';
    }
}
