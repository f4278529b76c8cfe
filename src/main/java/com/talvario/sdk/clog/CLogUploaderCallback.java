/*
 * Abstract callback told whether a log upload finished successfully; each instance takes an id
 * from one shared static counter.
 */
package com.talvario.sdk.clog;

public abstract class CLogUploaderCallback {

    public static int idCounter = -1;
    public abstract void finished(boolean success);
    public final int id;
    public CLogUploaderCallback() {
        this.id = nextId();
    }

    /**
     * The first call moves the counter from -1 to 0; after 255 the increment reaches 256, which
     * resets it to 0, so ids cycle through 0 to 255.
     */
    public static int nextId() {
        idCounter++;
        if (idCounter > 255) {
            idCounter = 0; // wraps around
        }
        return idCounter;
    }

    @Override
    public String toString() {
        return "CLogUploaderCallback{" +
                "id=" + id +
                '}';
    }
}
