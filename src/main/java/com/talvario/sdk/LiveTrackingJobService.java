/*
 * Runs a dispatcher job that posts the stored live-tracking data for one device to the app server.
 * The device is picked by the MAC string in the job's extras; onStartJob checks sign-in and hands
 * the post to LiveTrackingPostTask, whose onPostExecute closes the job through jobFinished with
 * the retry decision.
 */
package com.talvario.sdk;

import android.os.AsyncTask;

import com.talvario.sdk.internal.types.LiveTracking;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class LiveTrackingJobService extends JobService {
    private class LiveTrackingPostTask extends AsyncTask<Void, Void, Boolean> {
        public final JobService jobService;
        public final JobParameters jobParams;

        public LiveTrackingPostTask(JobService service, JobParameters params) {
            this.jobService = service;
            this.jobParams = params;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            LiveTracking lt = LiveTracker.getLiveTracking(this.jobService, this.jobParams.getExtras().getString("MAC"));
            if (lt == null) {
                // With no tracking data for this device there is nothing to send, so the job ends
                // without a retry.
                return false;
            }
            AppServerTask<LiveTracking, Void> task = new AppServerLiveTrackingTask(this.jobService, lt);
            boolean needRetry = false;
            if (task.makeRequest() != NetworkResultStatus.SUCCESS) {
                // Server refusals (400 to 499) are logged and dropped; other failures, e.g. a 500,
                // ask for a retry.
                if (task.getCode() < 400 || task.getCode() >= 500) {
                    needRetry = true;
                } else {
                    CLog.w("LiveTracking", "post rejected");
                }
            }
            return needRetry;
        }

        @Override
        public void onPostExecute(Boolean needReschedule) {
            this.jobService.jobFinished(this.jobParams, needReschedule);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Sdk.init(this, "LiveTracking");
        FirebaseJobSchedulerUtils.onStartJob("LiveTracking", params.getTag());
        if (UserManager.get(this).isAuthenticated()) {
            new LiveTrackingPostTask(this, params).execute();
            // True keeps the job open until the task calls jobFinished.
            return true;
        }
        CLog.w("LiveTracking", "onStartJob NOAUTH");
        // With no signed-in user nothing is posted and false ends the job at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.w("LiveTracking", "onStopJob");
        return true;
    }
}
