/*
 * Records one event from the FraudEvent enum with optional extras: two strings, two booleans and
 * two long values, each left null when unused. Constructors cover the event alone, one string, one
 * boolean, or every extra at once. It extends Tuple, whose ts field toString also prints, and
 * StandbyTuple extends it with fields of its own.
 */
package com.talvario.sdk.tuple;

/**
 * Events which might indicate a fraudulent situation.
 */
public class FraudTuple extends Tuple {

    /**
     * Many constants come in ON/OFF, MISSING/GRANTED or FAILURE/SUCCESS pairs, so both directions
     * of a state change can be recorded.
     */
    public static enum FraudEvent {
        GPS_FAILURE,

        ACCEL_FAILURE,
        GYRO_FAILURE,

        MOCK_LOCATION_PROVIDER,

        LOCATION_SERVICES_OFF,
        LOCATION_SERVICES_ON,

        APP_INSTALLED,
        APP_LAUNCHED,
        FORCE_QUIT,
        TRIP_INTERRUPTED,

        LOW_BATTERY,
        OKAY_BATTERY,

        QUOTE_REQUESTED,
        USER_LABEL_WHILE_RECORDING,
        VALID_COUNTRY,
        BLUETOOTH_ON,
        BLUETOOTH_OFF,

        STANDBY_ON,
        STANDBY_OFF,

        POWER_SAVE_MODE_ON,
        POWER_SAVE_MODE_OFF,

        SVR_FOUND,

        UPLOAD_WIFI_ONLY_ON,
        UPLOAD_WIFI_ONLY_OFF,

        GOOGLE_PLAY_SERVICES_UNAVAILABLE,

        BTLE_CONNECT_FAILURE,
        BTLE_CONNECT_SUCCESS,

        PANIC_ALERT_ON,
        PANIC_ALERT_OFF,

        DEVICE_IS_JAILBROKEN,

        FOREGROUND_SERVICE_START,
        FOREGROUND_SERVICE_STOP,

        USER_PRESENT,

        DEVICE_LOW_BATTERY,
        DEVICE_OKAY_BATTERY,
        NETLOC_PERMISSION_MISSING,
        NETLOC_PERMISSION_GRANTED,
        GPS_PERMISSION_MISSING,
        GPS_BACKGROUND_PERMISSION_MISSING,
        GPS_PERMISSION_GRANTED,

        NETLOC_OFF,
        NETLOC_ON,


        GEOFENCING_ENABLED,
        GEOFENCING_DISABLED,
        LOCATION_SERVICES_MISSING,
        LOCATION_SERVICES_AVAILABLE,

        AIRPLANE_MODE_ON,
        AIRPLANE_MODE_OFF,

        ACTIVITY_RECOGNITION_PERMISSION_GRANTED,
        ACTIVITY_RECOGNITION_PERMISSION_MISSING,

        DOZE_MODE_ON,
        DOZE_MODE_OFF
    }


    public final FraudEvent event;
    public final String str1;
    public final String str2;
    public final Boolean b1;
    public final Boolean b2;
    /**
     * Despite their names, int1 and int2 are boxed Long values, null when not supplied.
     */
    public final Long int1;
    public final Long int2;

    // no extra args
    public FraudTuple(FraudEvent event) {
        this.event = event;
        this.str1 = null;
        this.str2 = null;
        this.b1 = null;
        this.b2 = null;
        this.int1 = null;
        this.int2 = null;
    }

    public FraudTuple(FraudEvent event, String str1) {
        this.event = event;
        this.str1 = str1;
        this.str2 = null;
        this.b1 = null;
        this.b2 = null;
        this.int1 = null;
        this.int2 = null;
    }

    /**
     * The boolean is stored in b1 and every other extra is null; a String argument chooses the
     * one-string overload instead.
     */
    public FraudTuple(FraudEvent event, boolean allowedThroughMdm) {
        this.event = event;
        this.str1 = null;
        this.str2 = null;
        this.b1 = allowedThroughMdm;
        this.b2 = null;
        this.int1 = null;
        this.int2 = null;
    }

    /**
     * Takes boxed values, so any extra can be passed as null.
     */
    public FraudTuple(FraudEvent event, String str1, String str2, Boolean b1, Boolean b2, Long int1, Long int2) {
        this.event = event;
        this.str1 = str1;
        this.str2 = str2;
        this.b1 = b1;
        this.b2 = b2;
        this.int1 = int1;
        this.int2 = int2;
    }

    @Override
    public String toString() {
        // Null extras print as null, and the strings print inside single quotes, so a null string
        // shows as 'null'.
        return "FraudTuple{" +
                "ts=" + ts +
                ", event=" + event +
                ", str1='" + str1 + '\'' +
                ", str2='" + str2 + '\'' +
                ", b1=" + b1 +
                ", b2=" + b2 +
                ", int1=" + int1 +
                ", int2=" + int2 +
                "} ";
    }
}
