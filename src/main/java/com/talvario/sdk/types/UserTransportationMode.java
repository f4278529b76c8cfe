package com.talvario.sdk.types;

/**
 * How the user says a drive was made. Stored as its code; code 0 (or null) means no mode.
 */
public enum UserTransportationMode {
    DRIVER(1),
    PASSENGER(2),
    BUS(3),
    TRAIN(4),
    BICYCLE(5),
    OTHER(6);

    public final int code;

    UserTransportationMode(int code) {
        this.code = code;
    }

    /// null for 0 and unknown codes
    public static UserTransportationMode getUserTransportationMode(int code) {
        for (UserTransportationMode mode : values()) {
            if (mode.code == code) {
                return mode;
            }
        }
        return null;
    }

    public static Integer getUserTransportationModeCode(UserTransportationMode mode) {
        return mode == null ? null : mode.code;
    }
}
