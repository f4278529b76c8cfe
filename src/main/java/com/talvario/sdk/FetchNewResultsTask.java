/*
 * Fetches the drive list from /mobile/v3/get_drive_list, records it with the trip manager and
 * updates geocodes. It then makes sure AWS tokens exist and refreshes downloads. doInBackground
 * returns whether the job should be retried, and onPostExecute stops the model and passes that
 * flag to jobFinished.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.AwsTokens;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.TripListResponse;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.reflect.TypeToken;

public class FetchNewResultsTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = "FetchNewResultsTask";
    public final JobService jobService;
    public final JobParameters jobParameters;
    public final FetchNewResultsModel mModel;


    public FetchNewResultsTask(JobService jobService, JobParameters jobParameters) {
        super();
        this.jobService = jobService;
        this.jobParameters = jobParameters;
        mModel = new FetchNewResultsModel(jobService);

    }

    @Override
    public Boolean doInBackground(Void... params) {
        GetDriveListTask getDriveListTask = new GetDriveListTask(jobService);
        NetworkResultStatus status = getDriveListTask.makeRequest();
        if (status != NetworkResultStatus.SUCCESS) {
            // Client errors are final: a 404 returns false, meaning no retry, while a 503 or any
            // other code outside 400 to 499 returns true.
            if (getDriveListTask.getCode() >= 400 && getDriveListTask.getCode() < 500) {
                CLog.w(TAG, "server rejected code=" + getDriveListTask.getCode());
                return false; // do not reschedule this job
            }
            // otherwise retry the lookup
            return true;
        } else {
            mModel.getTripManager().recordDriveList(getDriveListTask.getResponse().drives,getDriveListTask.getResponse().processingSequence,TAG);
            mModel.getTripManager().getGeocodeManager().update();
        }

        AppServerAwsTokensTask tokenTask = new AppServerAwsTokensTask(jobService);
        // The && short-circuits, so the token request is made only when no tokens are cached, and
        // a failed request asks for a retry.
        if (AwsTokens.get() == null && tokenTask.makeRequest() != NetworkResultStatus.SUCCESS) {
            CLog.w(TAG, "Failed to refresh AWS tokens");
            // reschedule this job
            return true;
        }

        mModel.getTripManager().getDownloadManager().refresh();

        // False means the run succeeded and needs no retry.
        return false;
    }

    @Override
    public void onPostExecute(Boolean reschedule) {
        // Stops the model before finishing the job, on both the success path and the retry path.
        mModel.onStop();
        jobService.jobFinished(jobParameters, reschedule);
    }
    
    
    private static class GetDriveListTask extends AppServerTask<Void, TripListResponse> {
        public GetDriveListTask(Context context) {
            // Passes no request body or body type, and gives TripListResponse as the response type
            // in the fourth argument.
            super(context, null, null, new TypeToken<TripListResponse>() {}.getType(), TAG);
            // Sends the stored drive-list sequence number as a string parameter; appending an
            // empty string does the conversion.
            addParameter("processing_sequence",getSequenceNumber("com.talvario.drivewell.DRIVE_LIST_SEQUENCE") + "");
        }

        @Override
        public String getPath() {
            return "/mobile/v3/get_drive_list";
        }

        @Override
        public String getTag() {
            return TAG;
        }

        @Override
        public void handleNetworkError(NetworkException ne) {
            // not doing anything
        }

        @Override
        public NetworkResultStatus handleResult(TripListResponse tripListResponse) { return NetworkResultStatus.SUCCESS; }
    }

}
