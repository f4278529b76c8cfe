package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;

import d.e.a.C;
import d.e.a.D;

public class PhoneIsIdleJobService extends d.e.a.x {

  /**
   * This flag lives only in memory, so it starts false again in a new process and the check is
   * scheduled again there.
   */
  public static boolean isScheduled;

  /**
   * The class lock makes the check and set of isScheduled atomic with the reset in onStartJob.
   */
  public static synchronized void scheduleStillnessCheck(Context context) {
    if (isScheduled) {
      CLog.i(TAG, "already scheduled");
    } else {
      CLog.i(TAG, "schedule");
      d.e.a.e_2 dispatcher = FirebaseJobSchedulerUtils.get(context);
      d.e.a.o.a_2 builder = dispatcher.a();
      builder.a(PhoneIsIdleJobService.class);
      builder.d_4 = TAG;
      builder.j = false;
      builder.f = 1;
      builder.e = D.a(300, 1800);
      builder.i = true;
      builder.h = C.b;
      builder.g = new int[]{8};
      d.e.a.o myJob = builder.h();
      dispatcher.a.b();
      dispatcher.a.a(myJob);
      isScheduled = true;
    }
  }

  private static final String TAG = "PhoneIsIdleJobService";

  @Override
  public boolean onStartJob(d.e.a.t jobParameters) {
    Sdk.init(this, TAG);
    synchronized(PhoneIsIdleJobService.class) {
      // The flag is cleared before the auth check, so even a run that does nothing lets the check
      // be scheduled again.
      isScheduled = false;
    }
    Configuration config = AppConfiguration.getConfiguration(this);
    if (!UserManager.get(this).isAuthenticated()) {
      CLog.w(TAG, "onStartJob NOAUTH");
      return false;
    }

    // The stillness check runs only for the TAG and EXTERNAL_WITH_TAG drive detectors. Other
    // detectors just end the job.
    if (config.getActiveDriveDetector()==DriveDetectorType.TAG ||
        config.getActiveDriveDetector()==DriveDetectorType.EXTERNAL_WITH_TAG) {

      StillnessDetector stillnessDetector = StillnessDetector.get(this);
      stillnessDetector.setStill();
      // The state is read back after setStill. A phone that is not still passes true to
      // jobFinished to request another run.
      boolean isStill = stillnessDetector.isStill();

      ServiceUtils.startService(TAG, this);
      CLog.i(TAG, "onStartJob: isStill=" + isStill);
      jobFinished(jobParameters, !isStill);
    } else {
      CLog.i(TAG, "Skipping because in phone-only mode");
    }

    return false;
  }

  @Override
  public boolean onStopJob(d.e.a.t jobParameters) {
    CLog.w(TAG, "onStopJob");
    return true;
  }
}
