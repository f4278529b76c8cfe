/*
 * Ends a trip that was interrupted and never resumed, using a one-shot job whose tag is a prefix
 * plus the drive id. onStartJob recovers the id from the tag and stops early if the stored
 * interrupted drive is a different one or the drive is recording again. Otherwise it queues an
 * interrupted stop tuple, finishes the drive's tick upload and stamps the pending drive's end
 * time. All of this work is synchronous, so onStartJob returns false on every path.
 */
package com.talvario.sdk;

import android.content.ContentValues;
import android.content.Context;

import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.reflect.TypeToken;

/**
* job scheduled after a trip has been interrupted.
* if the trip has not resumed by the time this job runs, we will
* enqueue an interrupted stop tuple and end the trip
*/
public class EndInterruptedTripJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Sdk.init(this, "EndInterruptedTripJobService");

        try {
            // Strips the prefix, so EndInterruptedTripJobService-abc gives abc, and a tag without
            // the prefix passes through unchanged.
            String driveId = jobParameters.getTag().replace("EndInterruptedTripJobService-","");

            if(driveId == null || driveId.isEmpty()) {
                CLog.e("EndInterruptedTripJobService", "onStartJob driveId=" + driveId, null);
                return false;
            }

            InterruptedDrive interruptedDriveInfo = DriveDb.get(this).getInterruptedDrive();
            if(interruptedDriveInfo == null || !interruptedDriveInfo.driveId.equals(driveId)) {
                CLog.i("EndInterruptedTripJobService", "onStartJob driveId=" + driveId + " no longer marked as interrupted");
                return false;
            }

            TripSummary localSummary = DriveDb.get(this).getRecordingDriveSummary();
            // A drive counts as resumed only when the recording summary is for this drive and
            // CmtService is in a drive; either condition alone is not enough.
            if(localSummary != null && localSummary.driveId.equals(driveId) && CmtService.isInDrive()) {
                CLog.i("EndInterruptedTripJobService", "onStartJob driveId=" + driveId + " was resumed");
                return false;
            }

            CLog.i("EndInterruptedTripJobService", "onStartJob driveId=" + driveId + " was not resumed, so ending now");

            StartStopTuple tuple = StartStopTuple.getInterruptedStop(driveId);
            TupleQueue.get(this).pushJSON("start_stop", GsonHelper.getGson().toJson(tuple, new TypeToken<StartStopTuple>() {}.getType()));

            TickUploader.get(this).finishDrive(driveId);

            ContentValues cvs = new ContentValues();
            cvs.put("end_ts", Clock.now());
            // The end_ts = 0 clause leaves any row that already has an end time untouched.
            DriveDb.get(this).getDb().update("pending_drives", cvs, "drive_id = ? AND end_ts = 0", new String[]{driveId});
        } catch (Exception e) {
            // Any failure is logged and the method still returns false, so the job is not retried.
            CLog.e("EndInterruptedTripJobService", "onStartJob", e);
        }

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CLog.w("EndInterruptedTripJobService", "onStopJob");
        return true;
    }

    public static synchronized void schedule(Context app, String driveId, int maxWaitSeconds) {
        CLog.i("EndInterruptedTripJobService", "schedule " + driveId + " delay=" + maxWaitSeconds);

        FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(app);
        String tag = "EndInterruptedTripJobService-" + driveId;

        Job.Builder jobBuilder = dispatcher.newJobBuilder();
        jobBuilder.setService(EndInterruptedTripJobService.class);
        jobBuilder.setTag(tag);
        jobBuilder.setRecurring(false);
        jobBuilder.setLifetime(1);
        // Sets a ten-second window centred on the delay: with maxWaitSeconds of 300, the job runs
        // between 295 and 305 seconds.
        jobBuilder.setTrigger(Trigger.executionWindow(maxWaitSeconds-5,maxWaitSeconds+5));
        jobBuilder.setReplaceCurrent(true);
        jobBuilder.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL);

        Job job = jobBuilder.build();
        dispatcher.cancel(tag); // cancel any previous one
        dispatcher.schedule(job);
    }

    public static synchronized void cancel(Context app, String driveId) {
        CLog.i("EndInterruptedTripJobService", "cancel " + driveId);
        // Uses the same tag format as schedule, so only this drive's job is cancelled.
        FirebaseJobSchedulerUtils.get(app).cancel("EndInterruptedTripJobService-" + driveId);
    }

}
