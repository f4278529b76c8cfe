package com.talvario.sdk.types;

import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * The user's configuration, as the last configuration fetch stored it in the settings.
 */
public class Configuration {
    public final SharedPreferences mSp;

    public Configuration(SharedPreferences sp) {
        mSp = sp;
    }

    public boolean isFleetUser() {
        return Sp.getPreferenceAsBoolean(mSp, "fleet_user", false);
    }

    public boolean isUploadOnWifiOnly() {
        return Sp.getPreferenceAsBoolean(mSp, "upload_wifi_only", false);
    }

    /// an unknown name gives PHONE_ONLY
    public DriveDetectorType getActiveDriveDetector() {
        try {
            return DriveDetectorType.valueOf(mSp.getString("active_drive_detector", "PHONE_ONLY"));
        } catch (RuntimeException e) {
            return DriveDetectorType.PHONE_ONLY;
        }
    }

    public boolean isPanicButtonEnabled() {
        return Sp.getPreferenceAsBoolean(mSp, "panic_button_enabled", false);
    }

    /// milliseconds between the trigger and the start of sending
    public long getPanicButtonDelayBeforeSending() {
        return Sp.getPreferenceAsLong(mSp, 0L, "panic_button_delay_before_sending", "0");
    }
}
