/*
 * Runs a recurring job that fetches the app configuration on an AsyncTask and lets the fetch
 * result decide whether the dispatcher retries. onStartJob loads the configuration and clears the
 * tag from the pending-NOW set in FirebaseJobSchedulerUtils. It then starts the task and returns
 * true, so the job stays open until onPostExecute calls jobFinished.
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
 * Recurring job that fetches the app configuration.
 */
public class ConfigFetchJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // singleShot is true only for the tag ConfigFetchJobService-once. The job scheduled below
        // uses the tag ConfigFetchJobService, so for that job the flag is false.
        Sdk.init(this, "ConfigFetchJobService", "singleShot=" + jobParameters.getTag().equals("ConfigFetchJobService-once"));
        AppConfiguration.getConfiguration(this);
        FirebaseJobSchedulerUtils.onStartJob("ConfigFetchJobService", jobParameters.getTag());
        new ConfigFetchTask(this, jobParameters).execute();
        return true;
    }
    
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w("ConfigFetchJobService", "onStopJob");
        // True asks the dispatcher to reschedule the interrupted run.
        return true;
    }
    
    private class ConfigFetchTask extends AsyncTask<Void, Void, ConfigFetchResult> {

        public final JobService jobService;
        public final JobParameters jobParameters;

        public ConfigFetchTask(JobService jobService, JobParameters jobParameters) {
            super();
            this.jobService = jobService;
            this.jobParameters = jobParameters;
        }

        @Override
        public ConfigFetchResult doInBackground(Void... params) {
            return ConfigFetcher.get(jobService).fetch();
        }

        @Override
        public void onPostExecute(ConfigFetchResult result) {
            // result is dereferenced here, so fetch must not return null.
            CLog.i("ConfigFetchJobService",result.toString());
            DebugUtils.toast(jobService, "ConfigFetchJobService", result.toString(), false);
            // When result.reschedule is true, the dispatcher retries this run with the exponential
            // backoff set in schedule.
            jobService.jobFinished(jobParameters, result.reschedule);
        }
        
    }

    public static void schedule(Context app) {
        CLog.i("ConfigFetchJobService", "scheduleRecurring");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(app);
        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(ConfigFetchJobService.class);
        // uniquely identifies the job
        jobBuilder.setTag("ConfigFetchJobService");
        jobBuilder.setRecurring(true);
        jobBuilder.setLifetime(2);
        // 3*3600 to 6*3600 seconds, so each run falls 3 to 6 hours after the previous one.
        jobBuilder.setTrigger(Trigger.executionWindow(3*3600,6*3600));
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        // constraints that need to be satisfied for the job to run
        jobBuilder.setConstraints(new int[]{2});

        dispatcher.schedule(jobBuilder.build());
    }

}
