package com.talvario.sdk.internal.types;

/**
 * The kind of stolen-vehicle-recovery beacon an alert is about, by the code the job extras carry.
 */
public enum SvrBeaconType {
    UNKNOWN(0),
    TAG(1),
    BEACON(2);

    public final int code;

    SvrBeaconType(int code) {
        this.code = code;
    }

    /// an unknown code gives UNKNOWN
    public static SvrBeaconType getBeaconType(int code) {
        for (SvrBeaconType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
