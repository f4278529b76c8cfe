/*
 * Pulls drive metadata changed since the last stored processing sequence and, after a successful
 * reply, updates the local trip list, tells listeners of changes and starts file downloads when
 * needed. doInBackgroundStartCallback adds the sequence parameter before the request, and
 * doInBackgroundEndCallback handles the parsed reply.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.Delay;
import com.google.gson.reflect.TypeToken;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripListResponse;

/**
 * Queries the AppServer for the drive meta data from the list.
 */
public class GetDriveListTask extends AppServerAsyncTask<Void, TripListResponse> {

    public static final String TAG = "GetDriveListTask";
    public static final String DRIVE_LIST_SEQUENCE = "com.talvario.drivewell.DRIVE_LIST_SEQUENCE";

    public final Model mModel;
    public final Delay mDelay;
    public boolean mChange = false;
    public boolean mMissingDownloads = false;

    public GetDriveListTask(Delay delay, QueuedNetworkCallback<TripListResponse> callback, Model model) {
        super(HttpMethod.GET, "/mobile/v3/get_drive_list", null, null, new TypeToken<TripListResponse>() {
        }.getType(), callback, TAG, model);
        mModel = model;
        mDelay = delay;
    }

    @Override
    public void doInBackgroundStartCallback() {
        addParameter("processing_sequence", getSequenceNumber(DRIVE_LIST_SEQUENCE) + "");
    }

    @Override
    public void doInBackgroundEndCallback(TripListResponse response) {
        if (response.isSuccess) {
            // The stored sequence is what the next request sends, so each call picks up only newer
            // changes.
            setSequenceNumber(DRIVE_LIST_SEQUENCE, response.processingSequence);
            mChange = mModel.getTripManager().recordDriveList(response.drives, response.processingSequence, TAG);

            mMissingDownloads = mModel.getTripManager().isS3DownloadRequired();

            // Listeners hear of remote changes only while the user is still signed in.
            if (mChange && mModel.isAuthenticated()) {
                BusProvider.BUS.post(TripListChange.REMOTE_METADATA);
            }

            mModel.getTripManager().getGeocodeManager().update();
            // Downloads start when the list changed, files are still missing, or the caller asked
            // for no delay; e.g. an unchanged list with nothing missing still refreshes under
            // Delay.NONE.
            if (mChange || mMissingDownloads || (mDelay == Delay.NONE)) {
                CLog.i(TAG, mTaskId + " downloading new results reason=" + (mChange ? " change" : "") + (mMissingDownloads ? " missingDownloads" : "")  + ((mDelay == Delay.NONE) ? " Delay.NONE" : ""));
                AppServerTask<Void, AwsTokens> awsTask = new AppServerAwsTokensTask(mModel.getContext());
                AwsTokens tokens = AwsTokens.get();
                // Cached AWS tokens skip the token request; only when none are cached is a new set
                // fetched, and the download manager refreshes only if tokens came from one of
                // these two paths.
                if ((tokens != null) || (awsTask.makeRequest() == NetworkResultStatus.SUCCESS)) {
                    mModel.getTripManager().getDownloadManager().refresh();
                }
            }
        }
    }

    /**
     * Nothing happens after the reply here; all handling is done in doInBackgroundEndCallback.
     */
    @Override
    public void onPostExecuteCallback(TripListResponse response) {
    }

}
