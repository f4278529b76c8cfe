/*
 * Fetches the drive labels changed since the last stored label sequence and passes them to the
 * trip manager. The sequence is read and sent before the request and replaced by the server's
 * value after a successful reply, so each call asks only for labels newer than the previous one.
 */
package com.talvario.sdk;

import com.google.gson.reflect.TypeToken;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabelsResponse;

public class GetDriveLabelsTask extends AppServerAsyncTask<Void, TripLabelsResponse> {

    public static final String DRIVE_LABEL_SEQUENCE = "com.talvario.drivewell.DRIVE_LABEL_SEQUENCE";
    public static final String TAG = "GetDriveLabelsTask";

    public final Model mModel;

    public GetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        super(HttpMethod.GET,
                "/mobile/v3/get_drive_labels",
                null, null, new TypeToken<TripLabelsResponse>() {
                }.getType(),
                callback, TAG,
                model);
        mModel = model;
    }

    @Override
    public void doInBackgroundStartCallback() {
        // The stored sequence number is sent as text and works as a cursor for incremental
        // fetches.
        addParameter("label_sequence", getSequenceNumber(DRIVE_LABEL_SEQUENCE) + "");
    }

    @Override
    public void doInBackgroundEndCallback(TripLabelsResponse response) {
        CLog.i(TAG, mTaskId + " doInBackgroundEndCallback start success=" + response.isSuccess);

        if (response.isSuccess) {
            setSequenceNumber(DRIVE_LABEL_SEQUENCE, response.labelSequence);
            mModel.getTripManager().recordDriveLabels(response.driveLabels);
        }
    }
}
