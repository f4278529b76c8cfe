package com.talvario.sdk;

/**
 * Told when an upload run ends, and whether it must be tried again; id tells the runs apart in the
 * log.
 */
public abstract class TickUploadCallback {
    public static int sCounter = 0;

    public final int id;

    public TickUploadCallback() {
        synchronized (TickUploadCallback.class) {
            id = ++sCounter;
        }
    }

    public abstract void finished(boolean needsReschedule);
}
