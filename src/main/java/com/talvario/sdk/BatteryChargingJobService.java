/*
 * Runs a recurring Firebase JobDispatcher job that, off the main thread, checks the SDK service
 * state. Only when CmtService reports that the service is not running does it restart, poke and
 * follow up on it. onStartJob hands the work to an AsyncTask and returns true, and the task's
 * onPostExecute ends each run by calling jobFinished.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.sdk.util.DebugUtils;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

/**
 * Recurring job that restarts the SDK service if it is not already running.
 */
public class BatteryChargingJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Runs before the task is built, so the SDK is set up for the configuration and service
        // calls that follow.
        Sdk.init(this, "BatteryChargingJobService");
        new BatteryChargingTask(this, jobParameters).execute();
        // True tells the dispatcher that work is still pending, so the task's onPostExecute must
        // call jobFinished to release it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w("BatteryChargingJobService", "onStopJob");
        // Returning true asks the dispatcher to reschedule the run that was stopped.
        return true;
    }

    private class BatteryChargingTask extends AsyncTask<Void,Void,Void> {

        public final JobService jobService;
        public final JobParameters jobParameters;

        public BatteryChargingTask(JobService jobService, JobParameters jobParameters) {
            this.jobService = jobService;
            this.jobParameters = jobParameters;
            // Loads the configuration on the thread that creates the task, before doInBackground
            // runs.
            AppConfiguration.getConfiguration(jobService);
        }

        @Override
        public Void doInBackground(Void... params) {
            // Runs on every invocation, even when the service turns out to be running already.
            ServiceUtils.checkServiceState("BatteryChargingJobService", jobService);

           // only try to prod SDK if the service isn't already running
            if(CmtService.isRunning()) { return null; }

            ServiceUtils.restartService("BatteryChargingJobService", jobService);
            BgTripReceiver.poke("BatteryChargingJobService", jobService);
            ServiceUtils.afterRestart("BatteryChargingJobService", jobService);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            DebugUtils.toast(jobService, "BatteryChargingJobService", "BatteryChargingJobService", false);
            // False means this run is not retried, and the recurring schedule still brings the
            // next run.
            jobService.jobFinished(jobParameters, false);
        }
    }

    public static synchronized void scheduleRecurring(Context app) {
        CLog.i("BatteryChargingJobService", "scheduleRecurring");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(app);
        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(BatteryChargingJobService.class);
        jobBuilder.setTag("BatteryChargingJobService");
        jobBuilder.setLifetime(2);
        // Replacing any current job under the same tag stops repeated calls from stacking copies
        // of the recurring job.
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_LINEAR);
        jobBuilder.setConstraints(new int[]{4});
        jobBuilder.setRecurring(true);
        // execution window of 30 to 60 minutes
        jobBuilder.setTrigger(Trigger.executionWindow(1800,3600));

        dispatcher.schedule(jobBuilder.build());
    }

}
