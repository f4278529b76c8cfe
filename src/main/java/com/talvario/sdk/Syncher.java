/*
 * Chains three server tasks, each started from the previous one's completion callback, over one
 * shared model; the statuses are carried down the chain and combined only at the end, where the
 * model is stopped and the callback told.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.types.TripListResponse;

/**
 * Brings the trips up to date with the server: sends the changed labels, fetches the labels and
 * then the drive list, in turn; the callback hears whether all went well. Call on the main thread.
 */
public class Syncher {
    public static final String TAG = "Syncher";

    public final Context mContext;

    /**
     * Returns a new instance on each call; it holds nothing but the application context.
     */
    public static Syncher get(Context context) {
        return new Syncher(context.getApplicationContext());
    }

    public Syncher(Context context) {
        mContext = context;
    }

    public static boolean isOk(NetworkResultStatus status) {
        // NO_ACTION counts as success, so a step with nothing to do doesn't fail the sync.
        return status == NetworkResultStatus.SUCCESS || status == NetworkResultStatus.NO_ACTION;
    }

    public void sync(final SyncCallback callback) {
        final Model model = new FetchNewResultsModel(mContext);
        new SetDriveLabelsTask(new QueuedNetworkCallback<TripLabelsResponse>() {
            @Override
            public void onComplete(final NetworkResultStatus setStatus, TripLabelsResponse response) {
                // This runs whatever setStatus was, so a failed send doesn't stop the fetches.
                new GetDriveLabelsTask(new QueuedNetworkCallback<TripLabelsResponse>() {
                    @Override
                    public void onComplete(final NetworkResultStatus getStatus, TripLabelsResponse response) {
                        new GetDriveListTask(Delay.NORMAL, new QueuedNetworkCallback<TripListResponse>() {
                            @Override
                            public void onComplete(NetworkResultStatus listStatus, TripListResponse response) {
                                boolean success = isOk(setStatus) && isOk(getStatus) && isOk(listStatus);
                                CLog.i(TAG, "sync labels=" + setStatus + "/" + getStatus + " drives=" + listStatus);
                                // The model's managers stop before the callback, once all three
                                // tasks are done.
                                model.onStop();
                                callback.finished(success);
                            }
                        }, model).execute();
                    }
                }, model).execute();
            }
        }, model).execute();
    }
}
