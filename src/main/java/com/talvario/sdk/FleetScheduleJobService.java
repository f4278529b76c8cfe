package com.talvario.sdk;

import android.content.Context;
import android.os.AsyncTask;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.types.RecordingSchedule;

import d.e.a.C;
import d.e.a.D;

/**
 * Job service that fetches the fleet recording schedule, either as a one-off job or as a recurring
 * job under a different tag.
 */
public class FleetScheduleJobService extends d.e.a.x {
  /**
   * Runs the schedule request off the main thread. Its Boolean result is passed to jobFinished as
   * the reschedule flag.
   */
  private class ScheduleFetchTask extends AsyncTask<Void, Void, Boolean> {
        public final d.e.a.x jobService;
        public final d.e.a.t jobParams;

        public ScheduleFetchTask(d.e.a.x service, d.e.a.t params) {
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
            return Boolean.valueOf(needRetry);
        }

        @Override
        public void onPostExecute(Boolean needReschedule) {
            this.jobService.jobFinished(this.jobParams, needReschedule.booleanValue());
        }
    }

    /**
     * The one-off and recurring jobs use different tags, so both are cancelled to stop all
     * fetching.
     */
    public static void cancel(Context context) {
        CLog.i("FleetScheduleJobService", "cancel");
        d.e.a.e_2 dispatcher = FirebaseJobSchedulerUtils.get(context);
        dispatcher.a("FleetScheduleJobService-once");
        dispatcher.a("FleetScheduleJobService");
    }

    public static void fetch(Context context) {
        CLog.i("FleetScheduleJobService", "fetch");
        d.e.a.o.a_2 builder = FirebaseJobSchedulerUtils.get(context).a();
        builder.a(FleetScheduleJobService.class);
        // This tag must differ from the recurring job's tag so both jobs can exist at once and be
        // cancelled separately.
        builder.d_4 = "FleetScheduleJobService-once";
        builder.j = false;
        builder.f = 1;
        builder.e = D.a;
        builder.i = true;
        builder.h = C.a;
        builder.g = new int[]{2};
        d.e.a.o job = builder.h();
        FirebaseJobSchedulerUtils.schedule("FleetScheduleJobService", job);
    }

    public static void schedule(Context context) {
        CLog.i("FleetScheduleJobService", "schedule");
        d.e.a.o.a_2 builder = FirebaseJobSchedulerUtils.get(context).a();
        builder.a(FleetScheduleJobService.class);
        builder.d_4 = "FleetScheduleJobService";
        builder.j = true;
        builder.f = 2;
        builder.e = D.a(10800, 21600);
        builder.i = true;
        builder.h = C.a;
        builder.g = new int[]{2};
        d.e.a.o job = builder.h();
        FirebaseJobSchedulerUtils.schedule("FleetScheduleJobService", job);
    }

    @Override
    public boolean onStartJob(d.e.a.t params) {
        Sdk.init(this, "FleetScheduleJobService");
        FirebaseJobSchedulerUtils.onStartJob("FleetScheduleJobService", params.getTag());
        if (UserManager.get(this).isAuthenticated()) {
            // Returning true matches the pending ScheduleFetchTask, which calls jobFinished when
            // the request completes.
            new ScheduleFetchTask(this, params).execute(new Void[0]);
            return true;
        }
        CLog.w("FleetScheduleJobService", "onStartJob NOAUTH");
        // When not authenticated, no fetch runs and jobFinished is never called.
        return false;
    }

    @Override
    public boolean onStopJob(d.e.a.t params) {
        CLog.w("FleetScheduleJobService", "onStopJob");
        // Returns true without cancelling a fetch task that is already running.
        return true;
    }
}
