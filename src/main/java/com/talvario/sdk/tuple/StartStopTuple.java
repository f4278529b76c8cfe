package com.talvario.sdk.tuple;

/**
 * The start or the end of a drive; an interrupted stop ends a drive that was interrupted and did
 * not resume.
 */
public class StartStopTuple extends Tuple {
    public enum Kind {
        START,
        STOP,
        INTERRUPTED_STOP
    }

    public final String driveId;
    public final Kind kind;

    public StartStopTuple(String driveId, Kind kind) {
        this.driveId = driveId;
        this.kind = kind;
    }

    public static StartStopTuple getInterruptedStop(String driveId) {
        return new StartStopTuple(driveId, Kind.INTERRUPTED_STOP);
    }
}
