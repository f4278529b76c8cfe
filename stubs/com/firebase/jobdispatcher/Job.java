/*
 * Keeps a job's settings and copies them key by key into a Bundle and back; fromBundle rebuilds a
 * NOW trigger as the shared constant and any other as a new Trigger.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stands in for the job dispatcher library's Job (com.firebase:firebase-jobdispatcher, not served
 * here): what to run and when. A job travels to its service as a Bundle (toBundle/fromBundle) in
 * the starting intent, so the service can run it again when it asks for a retry or recurs.
 */
public class Job implements JobParameters {
    public Class<? extends JobService> service;
    public String tag;
    public int lifetime;
    public boolean recurring;
    public boolean replaceCurrent;
    public int[] constraints = new int[0];
    public Trigger trigger = Trigger.NOW;
    public RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
    public Bundle extras = new Bundle();
    /// retries asked for in a row; 0 on a first or recurring run
    public int retries;

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        b.putInt("lifetime", lifetime);
        b.putBoolean("recurring", recurring);
        b.putBoolean("replace_current", replaceCurrent);
        b.putIntArray("constraints", constraints);
        b.putBoolean("now", trigger == Trigger.NOW);
        b.putIntArray("window", new int[]{trigger.windowStart, trigger.windowEnd});
        b.putIntArray("retry_strategy", new int[]{retryStrategy.policy, retryStrategy.initialBackoff, retryStrategy.maximumBackoff});
        b.putBundle("extras", extras);
        b.putInt("retries", retries);
        return b;
    }

    public static Job fromBundle(Class<? extends JobService> service, Bundle b) {
        Job job = new Job();
        job.service = service;
        job.tag = b.getString("tag");
        job.lifetime = b.getInt("lifetime");
        job.recurring = b.getBoolean("recurring");
        job.replaceCurrent = b.getBoolean("replace_current");
        job.constraints = b.getIntArray("constraints");
        int[] window = b.getIntArray("window");
        job.trigger = b.getBoolean("now") ? Trigger.NOW : Trigger.executionWindow(window[0], window[1]);
        int[] retry = b.getIntArray("retry_strategy");
        job.retryStrategy = new RetryStrategy(retry[0], retry[1], retry[2]);
        job.extras = b.getBundle("extras");
        job.retries = b.getInt("retries");
        return job;
    }

    public static class Builder {
        public final Job job = new Job();

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            job.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            job.lifetime = lifetime;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            job.recurring = recurring;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            job.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            job.constraints = constraints;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            job.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            job.trigger = trigger;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            job.extras = extras;
            return this;
        }

        /**
         * Returns the job without any check, unlike the library, whose builder validates the job,
         * for example a missing service or tag, and throws when it is invalid.
         */
        public Job build() {
            return job;
        }
    }
}
