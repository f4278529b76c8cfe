package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

/**
 * A record the SDK queues for upload, stamped with its creation time in epoch milliseconds.
 */
public abstract class Tuple {
    public long ts;

    public Tuple() {
        ts = Clock.now();
    }
}
