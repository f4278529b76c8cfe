package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;

/**
 * What the SDK's parts share: the application context, the configuration and the user's state.
 */
public class Model {
    public final Context mContext;
    public TripManager mTripManager;

    public Model(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public Configuration getConfiguration() {
        return AppConfiguration.getConfiguration(mContext);
    }

    public boolean isAuthenticated() {
        return UserManager.get(mContext).isAuthenticated();
    }

    public synchronized TripManager getTripManager() {
        if (mTripManager == null) {
            mTripManager = new TripManager(this);
        }
        return mTripManager;
    }

    /// the model is done (its job run ended, its activity destroyed): its managers stop
    public synchronized void onStop() {
        if (mTripManager != null) {
            mTripManager.onStop();
        }
    }
}
