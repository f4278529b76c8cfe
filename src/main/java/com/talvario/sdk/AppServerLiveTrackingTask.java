/*
 * Fire-and-forget POST of a LiveTracking object. A non-null request makes getHttpMethod choose
 * POST. With no response type, the body is not parsed, and any 2xx answer counts as success.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.NetworkException;

/**
 * Posts where a tag's vehicle is now.
 */
public class AppServerLiveTrackingTask extends AppServerTask<LiveTracking, Void> {
    public static final String TAG = "AppServerLiveTrackingTask";

    public AppServerLiveTrackingTask(Context context, LiveTracking liveTracking) {
        super(context, liveTracking, LiveTracking.class, null, TAG);
    }

    @Override
    public String getPath() {
        return "/mobile/v3/live_tracking";
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Errors are ignored here; makeRequest still returns NETWORK_FAILURE or CLIENT_ERROR to its
     * caller.
     */
    @Override
    public void handleNetworkError(NetworkException ne) {
    }

    @Override
    public NetworkResultStatus handleResult(Void response) {
        return NetworkResultStatus.SUCCESS;
    }
}
