/*
 * Schedules a one-shot, immediately triggered job that refreshes trip results, and on start hands
 * the work to FetchNewResultsTask, which calls jobFinished. Scheduling goes through
 * FirebaseJobSchedulerUtils, so a second schedule is skipped until onStartJob clears the tag from
 * the pending-NOW set.
 */
package com.talvario.sdk;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class FetchNewResultsJobService extends JobService {
    public static final String TAG="FetchNewResultsJobService";

    public static void schedule(Context app) {
        CLog.i(TAG, "schedule");
        // This call also sets the shared dispatcher that FirebaseJobSchedulerUtils.schedule reads.
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(app);
        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(FetchNewResultsJobService.class);
        // uniquely identifies the job
        jobBuilder.setTag(TAG);
        jobBuilder.setLifetime(2);
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setRecurring(false);
        jobBuilder.setTrigger(Trigger.NOW);
        jobBuilder.setConstraints(new int[]{2});

        FirebaseJobSchedulerUtils.schedule(TAG, jobBuilder.build());
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Sdk.init(this, TAG);
        FirebaseJobSchedulerUtils.onStartJob(TAG, jobParameters.getTag());
        UserManager userManager = UserManager.get(this);

        if(!userManager.isAuthenticated()) {
            CLog.w(TAG,"onStartJob NOAUTH");
            // cancel the job while not authenticated
            FirebaseJobSchedulerUtils.get(this).cancel(TAG);
            return false;
        }

        new FetchNewResultsTask(this, jobParameters).execute();
        // True keeps the job open until the task's onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w(TAG, "onStopJob");
        return true;
    }

}
