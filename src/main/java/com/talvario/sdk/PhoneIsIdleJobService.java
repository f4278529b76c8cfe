/*
 * Schedules a one-shot check, run 5 to 30 minutes later, that marks the phone as still and starts
 * the SDK service when a tag-based drive detector is active. The static isScheduled flag blocks
 * repeat scheduling until the job starts; scheduleStillnessCheck and onStartJob both change it
 * under the class lock.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

public class PhoneIsIdleJobService extends JobService {

  /**
   * As a plain static field it only knows about jobs scheduled by this process and starts false
   * again after a process restart.
   */
  public static boolean isScheduled;

  public static synchronized void scheduleStillnessCheck(Context context) {
    if (isScheduled) {
      CLog.i(TAG, "already scheduled");
    } else {
      CLog.i(TAG, "schedule");
      FirebaseJobDispatcher dispatcher = FirebaseJobSchedulerUtils.get(context);
      Job.Builder builder = dispatcher.newJobBuilder();
      builder.setService(PhoneIsIdleJobService.class);
      builder.setTag(TAG);
      builder.setRecurring(false);
      builder.setLifetime(1);
      builder.setTrigger(Trigger.executionWindow(300, 1800));
      builder.setReplaceCurrent(true);
      builder.setRetryStrategy(RetryStrategy.DEFAULT_LINEAR);
      builder.setConstraints(new int[]{8});
      dispatcher.schedule(builder.build());
      isScheduled = true;
    }
  }

  private static final String TAG = "PhoneIsIdleJobService";

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    Sdk.init(this, TAG);
    // Cleared before the sign-in check, so even a job that ends with NOAUTH lets the next
    // scheduleStillnessCheck call schedule again.
    synchronized(PhoneIsIdleJobService.class) {
      isScheduled = false;
    }
    Configuration config = AppConfiguration.getConfiguration(this);
    if (!UserManager.get(this).isAuthenticated()) {
      CLog.w(TAG, "onStartJob NOAUTH");
      return false;
    }

    // Stillness only matters for the tag detectors; in phone-only mode the job just ends.
    if (config.getActiveDriveDetector()==DriveDetectorType.TAG ||
        config.getActiveDriveDetector()==DriveDetectorType.EXTERNAL_WITH_TAG) {

      StillnessDetector stillnessDetector = StillnessDetector.get(this);
      stillnessDetector.setStill();
      boolean isStill = stillnessDetector.isStill();

      ServiceUtils.startService(TAG, this);
      CLog.i(TAG, "onStartJob: isStill=" + isStill);
      // Asks for a reschedule while the phone is not still, so the check repeats until it is.
      jobFinished(jobParameters, !isStill);
    } else {
      CLog.i(TAG, "Skipping because in phone-only mode");
    }

    return false;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    CLog.w(TAG, "onStopJob");
    return true;
  }
}
