package com.firebase.jobdispatcher;

/**
 * Stands in for the job dispatcher library's Trigger (com.firebase:firebase-jobdispatcher, not
 * served here): when a job runs, NOW or within a window of seconds from scheduling.
 */
public class Trigger {
    public static final Trigger NOW = new Trigger(0, 0);

    public final int windowStart;
    public final int windowEnd;

    public Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowStart, windowEnd);
    }
}
