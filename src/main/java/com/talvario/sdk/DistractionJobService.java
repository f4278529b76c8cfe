/*
 * Schedules and runs distraction processing. While CmtService is in a drive, it adds an immediate
 * one-shot job and sets the recurring job to run every 5 to 10 minutes; otherwise the recurring
 * job runs every 3 to 6 hours. onStartJob cancels the recurring job when the user is not
 * authenticated. Otherwise it runs DistractionProcessor on a new thread and calls jobFinished once
 * processing returns.
 */
package com.talvario.sdk;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class DistractionJobService extends JobService {

    public static void schedule(Context app) {
        boolean isInDrive = CmtService.isInDrive();
        CLog.i("DistractionJobService", "schedule isInDrive=" + isInDrive);
        // Also sets the shared dispatcher in FirebaseJobSchedulerUtils, which its schedule method
        // reads directly.
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(app);

        if(isInDrive) {
            Job.Builder jobBuilderNow = dispatcher.newJobBuilder();
            jobBuilderNow.setService(DistractionJobService.class);
            jobBuilderNow.setTag("DistractionJobService-now");
            jobBuilderNow.setLifetime(1);
            jobBuilderNow.setReplaceCurrent(true);
            jobBuilderNow.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
            jobBuilderNow.setRecurring(false);
            jobBuilderNow.setTrigger(Trigger.NOW);
            // The utility skips this one-shot job if an earlier -now job has not started yet,
            // because that job's tag is still in the pending-NOW set.
            FirebaseJobSchedulerUtils.schedule("DistractionJobService", jobBuilderNow.build());
        }

        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(DistractionJobService.class);
        jobBuilder.setTag("DistractionJobService");
        jobBuilder.setLifetime(1);
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        jobBuilder.setRecurring(true);
        // With replaceCurrent under one fixed tag, each call swaps the recurring window: 300 to
        // 600 seconds during a drive, 10800 to 21600 seconds otherwise.
        jobBuilder.setTrigger(isInDrive ? Trigger.executionWindow(5*60,10*60) : Trigger.executionWindow(3*3600,6*3600));
        FirebaseJobSchedulerUtils.schedule("DistractionJobService", jobBuilder.build());
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Sdk.init(this, "DistractionJobService");
        FirebaseJobSchedulerUtils.onStartJob("DistractionJobService", jobParameters.getTag());

        AppConfiguration.getConfiguration(this);
        UserManager userManager = UserManager.get(this);

        if(!userManager.isAuthenticated()) {
            CLog.w("DistractionJobService","onStartJob NOAUTH");
            FirebaseJobSchedulerUtils.get(this).cancel("DistractionJobService");
            // False means no work is left running, so jobFinished is not needed.
            return false;
        }

        final JobCompletionListener callback = new JobCompletionListener() {
            @Override
            public void onComplete() {
                DistractionJobService.this.jobFinished(jobParameters, false);
            }
        };

        // run off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                DistractionProcessor.get().process(DistractionJobService.this);
                callback.onComplete();
            }
        }, "DistractionJobService-" + callback.id).start();
        
        // True keeps the job open until the thread calls jobFinished with no retry.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w("DistractionJobService", "onStopJob");
        return true;
    }


}
