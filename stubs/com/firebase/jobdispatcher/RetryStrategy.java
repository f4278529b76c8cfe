package com.firebase.jobdispatcher;

/**
 * Stands in for the job dispatcher library's RetryStrategy (com.firebase:firebase-jobdispatcher,
 * not served here): how long a job that asked for a retry waits, growing per retry.
 */
public class RetryStrategy {
    public static final int RETRY_POLICY_EXPONENTIAL = 1;
    public static final int RETRY_POLICY_LINEAR = 2;

    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(RETRY_POLICY_EXPONENTIAL, 30, 3600);
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(RETRY_POLICY_LINEAR, 30, 3600);

    public final int policy;
    public final int initialBackoff;
    public final int maximumBackoff;

    public RetryStrategy(int policy, int initialBackoff, int maximumBackoff) {
        this.policy = policy;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /// seconds to wait before the given retry (1 for the first)
    public int getBackoff(int retry) {
        long backoff = policy == RETRY_POLICY_LINEAR ? (long) initialBackoff * retry
                : (long) initialBackoff << Math.min(retry - 1, 20);
        return (int) Math.min(backoff, maximumBackoff);
    }
}
