/*
 * Job service that sends one SVR alert, built from the job's extras, to the app server and tells
 * the dispatcher whether to retry. onStartJob starts an AsyncTask and returns true so the job
 * stays open. The task builds the alert from mac, ts, beacon and optional location JSON, makes the
 * request in the background and calls jobFinished with its retry decision.
 */
package com.talvario.sdk;

import android.os.AsyncTask;
import android.os.Bundle;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.SvrAlert;
import com.talvario.sdk.internal.types.SvrBeaconType;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.util.GsonHelper;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

/**
 * Uploads the SVR alert passed in the job extras.
 */
public class SvrUploadJobService extends JobService {
    private static final String TAG = "SvrUploadJobService";

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Sdk.init(this, TAG);
        FirebaseJobSchedulerUtils.onStartJob(TAG, jobParameters.getTag());
        new AlertUploadTask(this, jobParameters).execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w(TAG, "onStopJob");
        // returning "true" asks for the job to be rescheduled.
        return true;
    }

    private static class AlertUploadTask extends AsyncTask<Void, Void, Boolean> {
        public final JobService service;
        public final JobParameters jobParams;
        public final SvrAlert alert;

        public AlertUploadTask(JobService service, JobParameters jobParams) {
            this.service = service;
            this.jobParams = jobParams;
            Bundle extras = jobParams.getExtras();
            // Missing ts or beacon extras read as 0, the Bundle defaults.
            String mac = extras.getString("mac");
            long ts = extras.getLong("ts");
            int beaconType = extras.getInt("beacon");
            Location location;
            if (extras.containsKey("location")) {
                String locationJson = extras.getString("location");
                try {
                    // A malformed location is logged and replaced by null; the alert is still sent
                    // without it.
                    location = GsonHelper.getGson().fromJson(locationJson, new TypeToken<Location>(){}.getType());
                } catch (JsonSyntaxException e) {
                    CLog.e(TAG, "Failed to parse location " + locationJson, e);
                    location = null;
                }
            } else {
                location = null;
            }
            alert = new SvrAlert(ts, mac, location, SvrBeaconType.getBeaconType(beaconType));
            CLog.i(TAG, "sending " + alert);
        }

        @Override
        public Boolean doInBackground(Void... v) {
            AppServerTask<SvrAlert, Void> task = new AppServerSVRTask(service, alert);
            NetworkResultStatus result = task.makeRequest();
            if (result == NetworkResultStatus.SUCCESS) {
                return false; // all went well, job should not be rescheduled
            }

            // A 4xx code means the server rejected the alert, so the job is dropped: e.g. 404 ends
            // it, while 503 falls through and asks for a reschedule.
            if (task.getCode() >= 400 && task.getCode() < 500) {
                CLog.w(TAG, "sent " + alert + " rejected, code=" + task.getCode());
                return false;
            }

            CLog.i(TAG, "send " + alert + " transient network error, code=" + task.getCode());
            return true;
        }

        @Override
        public void onPostExecute(Boolean shouldReschedule) {
            // Runs on the main thread after doInBackground; the Boolean is passed straight on as
            // the reschedule flag.
            service.jobFinished(jobParams, shouldReschedule);
        }
    }
}
