package com.talvario.sdk.types;

import java.util.Date;

/**
 * One drive as the SDK knows it: where and when it started and ended, its time zone, state,
 * whether it is hidden or recorded by the tag only, and its distance.
 */
public class TripSummary {
    public String driveId;
    public TripPoint start;
    public TripPoint end;
    public String tz;
    public int state;
    public boolean hidden;
    public boolean tagOnly;
    public double distance;

    public static class TripPoint {
        public Date ts;
        public double lat;
        public double lon;
    }
}
