/*
 * Keeps the session id, user id and user secret in the SDK's shared preferences under three keys;
 * save writes all three together in one asynchronous apply, and the getters read them back with
 * null, or -1 for the user id, when unset.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.util.Sp;

/**
 * Reads the stored credentials of the signed-in user.
 */
public class SdkSecretsProvider implements SecretsProvider {
    public static final String SESSION_ID = "session_id";
    public static final String USER_ID = "user_id";
    public static final String USER_SECRET = "user_secret";

    public final SharedPreferences mSp;

    /**
     * Each call wraps the preferences in a new provider, which keeps no state besides them.
     */
    public static SdkSecretsProvider getInstance(Context context) {
        return new SdkSecretsProvider(Sp.get(context));
    }

    public SdkSecretsProvider(SharedPreferences sp) {
        mSp = sp;
    }

    /// stores the credentials of the given provider; a null secret signs the user out
    public static void save(Context context, SecretsProvider secrets) {
        Sp.get(context).edit()
                .putString(SESSION_ID, secrets.getSessionId())
                .putLong(USER_ID, secrets.getUserID())
                .putString(USER_SECRET, secrets.getUserSecret())
                .apply();
    }

    @Override
    public String getSessionId() {
        return mSp.getString(SESSION_ID, null);
    }

    @Override
    public long getUserID() {
        // -1 marks that no user id is stored.
        return mSp.getLong(USER_ID, -1L);
    }

    @Override
    public String getUserSecret() {
        return mSp.getString(USER_SECRET, null);
    }
}
