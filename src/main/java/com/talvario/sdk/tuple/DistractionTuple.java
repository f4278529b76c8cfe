package com.talvario.sdk.tuple;

/**
 * Phone use during a drive: the phone unlocks between the first and the last one (epoch ms).
 */
public class DistractionTuple extends Tuple {
    public final long startTs;
    public final long endTs;
    public final int phoneUnlocks;

    public DistractionTuple(long startTs, long endTs, int phoneUnlocks) {
        this.startTs = startTs;
        this.endTs = endTs;
        this.phoneUnlocks = phoneUnlocks;
    }
}
