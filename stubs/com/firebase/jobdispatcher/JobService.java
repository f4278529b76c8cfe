package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the job dispatcher library's JobService (com.firebase:firebase-jobdispatcher, not
 * served here): a start from the driver becomes onStartJob once the job's constraints hold, and
 * until then the job waits for the driver's next check. A job ends when onStartJob returns
 * false or when jobFinished is called; unless it was cancelled meanwhile, jobFinished(params,
 * true) runs it again after its retry wait and a recurring job is scheduled again. The service
 * stops when no job is left running.
 */
public abstract class JobService extends Service {
    public final Map<String, Job> mRunning = new HashMap<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Job job = Job.fromBundle(getClass(), intent.getBundleExtra(GooglePlayDriver.EXTRA_JOB));
        GooglePlayDriver driver = new GooglePlayDriver(this);
        if (!driver.constraintsHold(job)) {
            driver.scheduleIn(job, GooglePlayDriver.CONSTRAINT_CHECK_SECONDS);
            stopIfIdle();
            return START_NOT_STICKY;
        }
        synchronized (this) {
            mRunning.put(job.tag, job);
        }
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters params, boolean needsReschedule) {
        Job job;
        synchronized (this) {
            job = mRunning.remove(params.getTag());
        }
        if (job == null) {
            return; // already finished
        }
        GooglePlayDriver driver = new GooglePlayDriver(this);
        if (!driver.isScheduled(job.tag)) {
            // cancelled while it ran: not run again
        } else if (needsReschedule) {
            driver.retry(job);
        } else if (job.recurring) {
            job.retries = 0;
            driver.schedule(job);
        } else {
            driver.cancel(job.tag); // done
        }
        stopIfIdle();
    }

    public synchronized void stopIfIdle() {
        if (mRunning.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
