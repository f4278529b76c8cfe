/*
 * An immutable snapshot of a panic that compares by value. equals and hashCode cover all four
 * fields, so two snapshots built from the same state, id, alerting flag and end time are equal and
 * hash alike.
 */
package com.talvario.sdk.types;

/**
 * What the app sees of a panic: its state, its id, whether an alert has reached the server and
 * when recording ends (uptime ms, -1 when not active).
 */
public class PanicAlertStatus {
    public enum State {
        NONE,
        PENDING,
        ACTIVE,
        CANCELED
    }

    public final State state;
    public final String panicId;
    public final boolean isAlerting;
    public final long endTimeMs;

    public PanicAlertStatus(State state, String panicId, boolean isAlerting, long endTimeMs) {
        this.state = state;
        this.panicId = panicId;
        this.isAlerting = isAlerting;
        this.endTimeMs = endTimeMs;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PanicAlertStatus)) {
            return false;
        }
        PanicAlertStatus other = (PanicAlertStatus) o;
        // panicId may be null, and two null ids count as equal. state is compared with == because
        // it is an enum.
        return state == other.state && isAlerting == other.isAlerting && endTimeMs == other.endTimeMs
                && (panicId == null ? other.panicId == null : panicId.equals(other.panicId));
    }

    @Override
    public int hashCode() {
        // This needs a non-null state. The long end time is folded into an int by xoring its two
        // 32-bit halves.
        int h = state.hashCode();
        h = 31 * h + (panicId == null ? 0 : panicId.hashCode());
        h = 31 * h + (isAlerting ? 1 : 0);
        return 31 * h + (int) (endTimeMs ^ (endTimeMs >>> 32));
    }

    @Override
    public String toString() {
        return "PanicAlertStatus{state=" + state + ", panicId=" + panicId + ", isAlerting=" + isAlerting + ", endTimeMs=" + endTimeMs + '}';
    }
}
