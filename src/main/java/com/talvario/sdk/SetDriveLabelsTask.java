/*
 * Posts locally changed drive labels to the app server at /mobile/v3/set_drive_labels, with Gson
 * types for the request and response. Before the request it collects changed labels from the
 * TripManager and pairs them with the stored label sequence number. After a successful response it
 * stores the new sequence, clears the change marks for the labels it sent and records the labels
 * the server returned.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TripLabel;
import com.talvario.sdk.types.TripLabelsRequest;
import com.talvario.sdk.types.TripLabelsResponse;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/// Sends the changed drive labels to the app server.
public class SetDriveLabelsTask extends AppServerAsyncTask<TripLabelsRequest, TripLabelsResponse> {

    public static final String TAG = "SetDriveLabelsTask";
    public final Model mModel;

    public SetDriveLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
        super(HttpMethod.POST,
            "/mobile/v3/set_drive_labels",
            null,
            new TypeToken<TripLabelsRequest>() {}.getType(),
            new TypeToken<TripLabelsResponse>() {}.getType(),
            callback,
            TAG,
            model);
        mModel = model;
    }

    @Override
    public void doInBackgroundStartCallback() {
        // With no changed labels the task marks itself inactive and leaves mPostData unset.
        List<TripLabel> tripLabels = mModel.getTripManager().getChangedDriveLabels();
        if (tripLabels.size() == 0) {
            mIsActive = false;
            return;
        }
        // Uses the sequence key defined in GetDriveLabelsTask, so both tasks share one counter.
        int sequence = getSequenceNumber(GetDriveLabelsTask.DRIVE_LABEL_SEQUENCE);
        mPostData = new TripLabelsRequest(sequence, tripLabels);
    }

    @Override
    public void doInBackgroundEndCallback(TripLabelsResponse response) {
        CLog.i(TAG, mTaskId + " doInBackgroundEndCallback start success=" + response.isSuccess);
        // On failure nothing is cleared, so the same labels are still reported as changed on the
        // next run.
        if (response.isSuccess) {
            setSequenceNumber(GetDriveLabelsTask.DRIVE_LABEL_SEQUENCE, response.labelSequence);

            TripManager tripMgr = mModel.getTripManager();
            // Clears only the labels that went out in mPostData.
            tripMgr.clearChangedDriveLabels(mPostData.driveLabels);
            tripMgr.recordDriveLabels(response.driveLabels);
        }
    }
}
