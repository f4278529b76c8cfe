package com.talvario.sdk.types;

import com.talvario.sdk.internal.types.NetworkResultStatus;

/**
 * Told on the main thread how a queued server call ended; response is null unless the server
 * answered.
 */
public abstract class QueuedNetworkCallback<T> {
    public abstract void onComplete(NetworkResultStatus status, T response);
}
