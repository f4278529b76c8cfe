/*
 * Holds one lazily created dispatcher for the whole app, plus the tags of immediately triggered
 * jobs that are scheduled but have not started yet. schedule records a NOW tag and refuses a
 * second job with the same tag, and onStartJob or cancel removes the tag. All four methods lock
 * the class, so they never change the set at the same time.
 */
package com.talvario.sdk;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

import java.util.HashSet;
import java.util.Set;

public class FirebaseJobSchedulerUtils {

    public static Set<String> nowJobTags = new HashSet<>();
    public static FirebaseJobDispatcher jobDispatcher;

    public static synchronized FirebaseJobDispatcher get(Context app) {
        if(jobDispatcher == null) {
            jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(app));
        }

        return jobDispatcher;
    }

    public static synchronized void onStartJob(String tag, String jobTag) {
        if(nowJobTags.contains(jobTag)) {
            CLog.i(tag,"Running NOW job " + jobTag);
            nowJobTags.remove(jobTag);
        }
    }

    /**
     * Cancels the job under this tag. A NOW job cancelled before it started no longer counts as
     * scheduled, so the job scheduled in its place runs.
     */
    public static synchronized void cancel(Context app, String tag) {
        nowJobTags.remove(tag);
        get(app).cancel(tag);
    }

    public static synchronized void schedule(String tag, Job job) {
        if(job.getTrigger().equals(Trigger.NOW)) {
            String jobTag = job.getTag();
            if (nowJobTags.contains(jobTag)) {
                CLog.w(tag, "Cannot reschedule NOW job " + jobTag + " because already scheduled");
                return;
            }
            CLog.i(tag,  "Scheduling NOW job " + jobTag);
            nowJobTags.add(jobTag);
        }

        // Reads the field instead of calling get, so get must have run first; otherwise the job is
        // logged as an error and not scheduled.
        FirebaseJobDispatcher jobDispatcher = FirebaseJobSchedulerUtils.jobDispatcher;
        if(jobDispatcher == null) {
            CLog.e(tag, "Cannot schedule job without FirebaseJobDispatcher",null);
            return;
        }

        jobDispatcher.schedule(job);
    }

}
