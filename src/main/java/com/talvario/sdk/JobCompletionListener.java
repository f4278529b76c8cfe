package com.talvario.sdk;

/**
 * Told when a job's work is done; id tells the runs apart in the log.
 */
public abstract class JobCompletionListener {
    public static int sCounter = 0;

    public final int id;

    public JobCompletionListener() {
        synchronized (JobCompletionListener.class) {
            id = ++sCounter;
        }
    }

    public abstract void onComplete();
}
