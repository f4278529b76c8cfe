package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * The SDK's own settings, as the configuration fetch stores them.
 */
public class InternalConfiguration {
    public final SharedPreferences mSp;

    /// cheap: reads the settings of the given context each time
    public static InternalConfiguration get(Context context) {
        return new InternalConfiguration(context.getApplicationContext());
    }

    public InternalConfiguration(Context context) {
        mSp = Sp.get(context);
    }

    /// base URL of the app server; runs and tests point it at the stand-in
    public String getAppServerUrl() {
        return mSp.getString("app_server_url", "https://mobile.talvario.com");
    }

    /// names the results bucket, "cmt-" + token + "-mobile-results"
    public String getAwsToken() {
        return mSp.getString("aws_token", "prod");
    }

    public boolean isS3DownloadEnabled() {
        return Sp.getPreferenceAsBoolean(mSp, "s3_download_enabled", true);
    }

    /// S3 endpoint of the results bucket, addressed path-style
    public String getS3Endpoint() {
        return mSp.getString("s3_endpoint", "https://s3.amazonaws.com");
    }

    /// true when a media panic sends the tag's cabin image over Wi-Fi first
    public boolean isPanicAlertWiFiOnly() {
        return Sp.getPreferenceAsBoolean(mSp, "panic_alert_wifi_only", false);
    }

    /// lowercase prefix of the tag's Wi-Fi SSID
    public String getSafetyManagerWiFiSsid() {
        return mSp.getString("safety_manager_wifi_ssid", "talvario-tag");
    }

    public String getSafetyManagerWiFiCabinImagePath() {
        return mSp.getString("safety_manager_wifi_cabin_image_path", "cabin-image");
    }

    /// the tag camera's base URL on the tag's Wi-Fi; runs and tests point it at a stand-in
    public String getTagWiFiBaseUrl() {
        return mSp.getString("tag_wifi_base_url", "http://192.168.0.1");
    }
}
