/*
 * Schedules and runs a one-shot background job, tagged "TickUploadJobService", that passes the
 * upload work to TickUploader. scheduleTripUpload always cancels the tagged job first, so a call
 * with schedule=false only cancels, while schedule=true rebuilds it to start at once with
 * exponential retry and a network constraint read from the app configuration. When the dispatcher
 * starts the job, onStartJob initializes the SDK, stops without retry if no user is authenticated,
 * and asks for a reschedule while a drive is in progress. Otherwise it runs the sync
 * asynchronously and reports the outcome through the callback.
 */
package com.talvario.sdk;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class TickUploadJobService extends JobService {

    /**
     * Synchronized, so the cancel and the schedule that follows it act as one step when several
     * threads call this.
     */
    public static synchronized void scheduleTripUpload(Context context, boolean schedule) {

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        FirebaseJobSchedulerUtils.cancel(context, "TickUploadJobService");  // cancel any job already scheduled under this tag

        if (schedule) {

            // service, tag, not recurring, lifetime, trigger, replace, retry strategy, network constraint
            Job.Builder builder = dispatcher.newJobBuilder();
            builder.setService(TickUploadJobService.class);
            builder.setTag("TickUploadJobService");
            builder.setRecurring(false);
            builder.setLifetime(2);
            builder.setTrigger(Trigger.NOW);
            builder.setReplaceCurrent(true);
            builder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);

            // The wifi-only setting picks constraint code 1 when true and 2 otherwise; it is read
            // at each call, so a changed setting applies from the next scheduling.
            int networkRequirement = AppConfiguration.getConfiguration(context).isUploadOnWifiOnly() ? 1 : 2;
            builder.setConstraints(new int[]{networkRequirement});

            FirebaseJobSchedulerUtils.schedule("TickUploadJobService", builder.build());
        }

        CLog.i("TickUploadJobService", "scheduleTripUpload: schedule="+schedule);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Sdk.init(this, "TickUploadJobService");

        FirebaseJobSchedulerUtils.onStartJob("TickUploadJobService", params.getTag());

         if (!UserManager.get(this).isAuthenticated()) {
            CLog.w("TickUploadJobService", "onStartJob NOAUTH");
            // Returning false without calling jobFinished ends the job, and no retry is requested.
            return false;
        }

        // In the async case this callback is the only path that reports completion;
        // needsReschedule=true hands the job back to the dispatcher's exponential retry.
        TickUploadCallback callback = new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
                CLog.i("TickUploadJobService","jobFinished id="+id+" needsReschedule="+needsReschedule);
                TickUploadJobService.this.jobFinished(params, needsReschedule);
            }
        };

        if (CmtService.isInDrive()) {
            CLog.i("TickUploadJobService", "onStartJob, but rescheduling because currently in drive");
            // During a drive the job reports itself finished with a reschedule request, so the
            // upload is retried later rather than run during the drive.
            callback.finished(true);
            return false;
        }

        TickUploader.get(this).sync(callback);

        // true means we're working on it asynchronously
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.w("TickUploadJobService", "onStopJob");
        // Returning true asks the dispatcher to reschedule a job that is stopped before it
        // finished.
        return true;
    }

}
