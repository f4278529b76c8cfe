package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * Stands in for the job dispatcher library's GooglePlayDriver (com.firebase:firebase-
 * jobdispatcher, not served here), doing a scheduler's work with Android's own means: a NOW job
 * starts its service at once, a windowed one through an AlarmManager alarm at the window start
 * (one PendingIntent per tag). A job that comes due with its constraints unmet waits, checked again
 * each minute until they hold. The tags scheduled and not yet done or cancelled, with their
 * service, are kept in its own preferences, so cancel finds the alarms again and a job cancelled
 * while it runs is not run again.
 */
public class GooglePlayDriver implements Driver {
    public static final String EXTRA_JOB = "com.firebase.jobdispatcher.JOB";
    /// how often a due job whose constraints are unmet checks them again
    public static final int CONSTRAINT_CHECK_SECONDS = 60;

    public final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    public SharedPreferences scheduled() {
        return context.getSharedPreferences("com.firebase.jobdispatcher", Context.MODE_PRIVATE);
    }

    public Intent intent(Job job) {
        return intent(job.tag, job.service.getName()).putExtra(EXTRA_JOB, job.toBundle());
    }

    public Intent intent(String tag, String service) {
        return new Intent().setClassName(context, service).setData(Uri.fromParts("job", tag, null));
    }

    @Override
    public void schedule(Job job) {
        scheduled().edit().putString(job.tag, job.service.getName()).commit();
        if (job.trigger == Trigger.NOW) {
            context.startService(intent(job));
        } else {
            scheduleIn(job, job.trigger.windowStart);
        }
    }

    /// runs the job again after its retry strategy's wait
    public void retry(Job job) {
        job.retries++;
        scheduleIn(job, job.retryStrategy.getBackoff(job.retries));
    }

    /// whether the job's constraints hold now: 1 unmetered network, 2 any network, 4 charging, 8 idle
    public boolean constraintsHold(Job job) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        for (int constraint : job.constraints) {
            if (constraint == 1 && (!connected || connectivity.isActiveNetworkMetered())
                    || constraint == 2 && !connected
                    || constraint == 4 && !((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE)).isCharging()
                    || constraint == 8 && !((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isDeviceIdleMode()) {
                return false;
            }
        }
        return true;
    }

    public boolean isScheduled(String tag) {
        return scheduled().contains(tag);
    }

    public void scheduleIn(Job job, int seconds) {
        PendingIntent operation = PendingIntent.getService(context, 0, intent(job),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L, operation);
    }

    @Override
    public void cancel(String tag) {
        String service = scheduled().getString(tag, null);
        if (service == null) {
            return;
        }
        scheduled().edit().remove(tag).commit();
        PendingIntent operation = PendingIntent.getService(context, 0, intent(tag, service),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (operation != null) {
            alarmManager().cancel(operation);
            operation.cancel();
        }
    }

    public AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
