/*
 * Fraud event that carries a method string and an optional end timestamp in its own fields,
 * leaving every inherited extra null.
 */
package com.talvario.sdk.tuple;

public class StandbyTuple extends FraudTuple {

    public final String method;
    public final Long endTs;

    public StandbyTuple(FraudEvent event, String method, Long endTs) {
        super(event);
        this.method = method;
        this.endTs = endTs;
    }

    @Override
    public String toString() {
        return "StandbyTuple{" +
                "event='" + event + '\'' +
                ", method='" + method + '\'' +
                ", endTs=" + endTs +
                ", ts=" + ts +
                '}';
    }
}
