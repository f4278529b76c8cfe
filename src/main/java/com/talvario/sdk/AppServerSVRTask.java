/*
 * POSTs an SvrAlert as JSON to the alert path. The answer is not parsed, errors are reported only
 * through makeRequest's status, and any 2xx counts as success.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.types.NetworkException;

/**
 * Posts a stolen-vehicle-recovery alert.
 */
public class AppServerSVRTask extends AppServerTask<SvrAlert, Void> {
    public static final String TAG = "AppServerSVRTask";

    public AppServerSVRTask(Context context, SvrAlert alert) {
        // No response type, so any body in the answer is read but ignored.
        super(context, alert, SvrAlert.class, null, TAG);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/svr_alert";
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void handleNetworkError(NetworkException ne) {
    }

    @Override
    public NetworkResultStatus handleResult(Void response) {
        return NetworkResultStatus.SUCCESS;
    }
}
