package com.talvario.sdk;

import android.content.Context;

/**
 * The signed-in user. Signing in is done by the account service, which stores the credentials
 * that SdkSecretsProvider reads.
 */
public class UserManager {
    public static UserManager sInstance;

    public final Context mContext;

    public static synchronized UserManager get(Context context) {
        if (sInstance == null) {
            sInstance = new UserManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public UserManager(Context context) {
        mContext = context;
    }

    /// true while credentials are held
    public boolean isAuthenticated() {
        return SdkSecretsProvider.getInstance(mContext).getUserSecret() != null;
    }
}
