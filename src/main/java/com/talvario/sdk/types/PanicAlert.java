package com.talvario.sdk.types;

import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.tuple.Location;

/**
 * Types describing a panic alert.
 */
public abstract class PanicAlert {
    public enum Camera {
        CABIN
    }

    public enum Transport {
        WIFI,
        BLUETOOTH
    }

    public static class AlertLocation {
        public AlertLocation(Location loc) {
            // Epoch milliseconds are truncated to whole seconds, e.g. 1699 ms gives ts 1.
            ts = loc.epoch / 1000;
            // Narrowed to float, so coordinates keep only about seven significant digits.
            lat = (float)loc.lat;
            lon = (float)loc.lon;
            acc = loc.acc;
            sp = loc.sp;
        }

        public final long ts;      // location epoch in seconds
        public final float lat;
        public final float lon;
        public final float sp;
        public final float acc;

        @Override
        public String toString() {
            // Coordinates print as X unless AppConfiguration.logCoordinates is set; the other fields always
            // print.
            return "AlertLocation{" +
                    "ts=" + ts +
                    ", lat=" + (AppConfiguration.logCoordinates ? lat : "X") +
                    ", lon=" + (AppConfiguration.logCoordinates ? lon : "X") +
                    ", sp=" + sp +
                    ", acc=" + acc +
                    '}';
        }
    }

    public enum TriggerSource {
        TAG,
        APP_BUTTON,
        SIRI,
    }
    public enum UserAction {

        suppress,
        confirm,
    }
    public enum Type {
        // LOCATION_ONLY represents case where only location information
        // was posted, with no media object accompanying the alert.
        LOCATION_ONLY,

        // MEDIA represents a media object accompanying the alert.
        MEDIA
    }

    public enum SourceDevice {
        DRIVER,
        RIDER,
        TAG
    }

    // Converts an int code to a Type; unknown codes map to LOCATION_ONLY.
    public static Type getType(int i) {
        switch (i) {
            case 0:
                return Type.LOCATION_ONLY;
            case 1:
                return Type.MEDIA;
            default:
                return Type.LOCATION_ONLY;
        }
    }

    // Converts a Type to its int code.
    public static int getInt(Type t) {
        switch (t) {
            case LOCATION_ONLY:
                return 0;
            // Default falls through to MEDIA, so any Type added later also maps to 1.
            // getType(getInt(t)) returns t for both current values.
            default:
            case MEDIA:
                return 1;
        }
    }
}
