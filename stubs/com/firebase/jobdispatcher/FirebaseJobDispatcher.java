package com.firebase.jobdispatcher;

/**
 * Stands in for the job dispatcher library's FirebaseJobDispatcher (com.firebase:firebase-
 * jobdispatcher, not served here): builds jobs and hands them to its driver.
 */
public class FirebaseJobDispatcher {
    public final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }
}
