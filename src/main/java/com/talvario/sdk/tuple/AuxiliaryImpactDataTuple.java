/*
 * Mutable holder for a tag MAC address, a nullable trip start time delta, a log offset and a tag
 * impact id, all set together by its constructor.
 */
package com.talvario.sdk.tuple;

public class AuxiliaryImpactDataTuple {
    public String tagMacAddress;
    public Long tripStartTimeDelta;
    public int logOffset;
    public int tagImpactId;

    public AuxiliaryImpactDataTuple(String tagMacAddress, Long tripStartTimeDelta, int logOffset, int tagImpactId) {
        this.tagMacAddress = tagMacAddress;
        this.tripStartTimeDelta = tripStartTimeDelta;
        this.logOffset = logOffset;
        this.tagImpactId = tagImpactId;
    }
}
