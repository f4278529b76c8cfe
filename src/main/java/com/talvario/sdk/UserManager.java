package com.talvario.sdk;

import android.content.Context;

/**
 * The signed-in user. Signing in is done by the account service, which stores the credentials
 * that SdkSecretsProvider reads.
 */
public class UserManager {
    public final Context mContext;

    /// cheap: reads the settings of the given context each time
    public static UserManager get(Context context) {
        return new UserManager(context.getApplicationContext());
    }

    public UserManager(Context context) {
        mContext = context;
    }

    /// true while credentials are held
    public boolean isAuthenticated() {
        return SdkSecretsProvider.getInstance(mContext).getUserSecret() != null;
    }
}
