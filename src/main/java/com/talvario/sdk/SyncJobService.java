/*
 * Recurring background job that runs a full sync while a user is signed in. scheduleRecurring
 * registers it with Firebase JobDispatcher under the fixed tag TAG. onStartJob initialises the
 * SDK, runs the anomaly check and lifecycle hooks, then starts Syncher and keeps the job open
 * until the sync callback calls jobFinished.
 */
package com.talvario.sdk;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class SyncJobService extends JobService {
    private static final String TAG = "SyncJobService";

    /**
     * Schedules the recurring sync job, replacing any scheduled sync job.
     */
    public synchronized static void scheduleRecurring(Context ctx) {
        CLog.i(TAG, "scheduleRecurring");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(ctx);

        Job job = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(SyncJobService.class)
                // uniquely identifies the job
                .setTag(TAG)
                .setLifetime(2)
                .setRecurring(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(new int[] { 2 })
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(10800, 21600)) // every 3-6 hours
                .build();

        // Cancelling by tag before scheduling drops any earlier job with this tag, so only one
        // recurring sync remains.
        dispatcher.cancel(TAG);
        dispatcher.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Sdk.init(this, TAG);
        AnomalyChecker.get(this).checkNow("JobService");

        ServiceUtils.onJobStart(TAG, this);

        LifecycleHelper.get(this).onJobStart();


        UserManager userManager = UserManager.get(this);
        // Returning false tells the dispatcher no work is pending, so nothing calls jobFinished
        // for this run.
        if (!userManager.isAuthenticated()) {
            return false;
        }

        Syncher.get(this).sync(new SyncCallback() {
            @Override
            public void finished(boolean success) {
                // Passes false whatever the success flag, so a failed sync waits for the next
                // recurring window instead of a retry.
                SyncJobService.this.jobFinished(jobParameters, false);
            }
        });
        return true; // the job keeps running until the sync finishes.
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w(TAG, "onStopJob");
        // returning "true" asks for the job to be rescheduled.
        return true;
    }
}
