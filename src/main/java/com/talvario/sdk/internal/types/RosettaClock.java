package com.talvario.sdk.internal.types;

import com.talvario.sdk.Clock;

/**
 * Relates the filter engine's clock to the phone's: the engine clock and the phone time (epoch ms)
 * when the alert was made, and the phone time of its latest send.
 */
public class RosettaClock {
    public final long engineClock;
    public final long phoneTs;
    public long sendTs = -1;

    public RosettaClock(long engineClock) {
        this.engineClock = engineClock;
        this.phoneTs = Clock.now();
    }

    /// stamps the send time, right before each attempt
    public void onSend() {
        sendTs = Clock.now();
    }

    @Override
    public String toString() {
        return "RosettaClock{engineClock=" + engineClock + ", phoneTs=" + phoneTs + ", sendTs=" + sendTs + '}';
    }
}
