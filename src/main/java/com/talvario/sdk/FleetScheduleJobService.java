/*
 * Runs a background job that downloads the fleet recording schedule from the app server, either
 * once on demand or on a recurring basis every few hours. fetch and schedule build jobs for this
 * same service under two different tags, and cancel removes both. When the dispatcher starts a
 * job, onStartJob checks that a user is signed in and hands the request to ScheduleFetchTask,
 * whose onPostExecute calls jobFinished, so the job stays open until the request ends. A
 * successful fetch is passed on to FleetScheduleManager, and only connection or server-side
 * failures ask for a retry.
 */
package com.talvario.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.RecordingSchedule;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class FleetScheduleJobService extends JobService {
  private class ScheduleFetchTask extends AsyncTask<Void, Void, Boolean> {
        public final JobService jobService;
        public final JobParameters jobParams;

        public ScheduleFetchTask(JobService service, JobParameters params) {
            this.jobService = service;
            this.jobParams = params;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            AppServerTask<Void, RecordingSchedule> task = new AppServerRecordingScheduleTask(this.jobService);
            NetworkResultStatus result = task.makeRequest();
            boolean needRetry = false;
            if (result == NetworkResultStatus.SUCCESS) {
                FleetScheduleManager.get(this.jobService).onScheduleFetched(this.jobService);
            } else if (task.getCode() < 400 || task.getCode() >= 500) {
                needRetry = true;
            } else {
                CLog.w("FleetScheduleJobService", "server rejected get_drive_recording_schedule");
            }
            return needRetry;
        }

        @Override
        public void onPostExecute(Boolean needReschedule) {
            // Ends the job with the task's result; true asks the dispatcher to run it again.
            this.jobService.jobFinished(this.jobParams, needReschedule);
        }
    }

    public static void cancel(Context context) {
        CLog.i("FleetScheduleJobService", "cancel");
        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
        // The one-shot tag is cancelled through FirebaseJobSchedulerUtils and the recurring tag on
        // the dispatcher directly; both calls are needed to stop every pending fetch.
        FirebaseJobSchedulerUtils.cancel(context, "FleetScheduleJobService-once");
        dispatcher.cancel("FleetScheduleJobService");
    }

    public static void fetch(Context context) {
        CLog.i("FleetScheduleJobService", "fetch");
        Job.Builder builder = FirebaseJobSchedulerUtils.get(context).newJobBuilder();
        builder.setService(FleetScheduleJobService.class);
        builder.setTag("FleetScheduleJobService-once");
        builder.setRecurring(false);
        builder.setLifetime(1);
        builder.setTrigger(Trigger.NOW);
        builder.setReplaceCurrent(true);
        builder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        builder.setConstraints(new int[]{2});
        FirebaseJobSchedulerUtils.schedule("FleetScheduleJobService", builder.build());
    }

    public static void schedule(Context context) {
        CLog.i("FleetScheduleJobService", "schedule");
        Job.Builder builder = FirebaseJobSchedulerUtils.get(context).newJobBuilder();
        builder.setService(FleetScheduleJobService.class);
        builder.setTag("FleetScheduleJobService");
        builder.setRecurring(true);
        builder.setLifetime(2);
        // The window is in seconds: the recurring fetch runs between 3 and 6 hours (10800 to 21600
        // seconds) after it is scheduled, leaving the dispatcher room to pick the moment.
        builder.setTrigger(Trigger.executionWindow(10800, 21600));
        builder.setReplaceCurrent(true);
        builder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);
        builder.setConstraints(new int[]{2});
        FirebaseJobSchedulerUtils.schedule("FleetScheduleJobService", builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Sdk.init(this, "FleetScheduleJobService");
        FirebaseJobSchedulerUtils.onStartJob("FleetScheduleJobService", params.getTag());
        if (UserManager.get(this).isAuthenticated()) {
            new ScheduleFetchTask(this, params).execute();
            // True tells the dispatcher the work goes on in the AsyncTask, which closes the job
            // through jobFinished.
            return true;
        }
        CLog.w("FleetScheduleJobService", "onStartJob NOAUTH");
        // Without a signed-in user nothing is fetched, and false ends the job at once.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CLog.w("FleetScheduleJobService", "onStopJob");
        // True asks the dispatcher to reschedule a job that was interrupted.
        return true;
    }
}
