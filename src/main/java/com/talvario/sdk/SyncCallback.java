/*
 * Receives a sync run's result, true only when every step succeeded.
 */
package com.talvario.sdk;

public abstract class SyncCallback {
    public abstract void finished(boolean success);
}
