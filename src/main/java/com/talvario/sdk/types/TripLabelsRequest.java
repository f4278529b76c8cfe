/*
 * Pairs a label sequence number with a list of drive labels, both fixed once built.
 */
package com.talvario.sdk.types;

import java.util.List;

public class TripLabelsRequest {
    public final int labelSequence;
    public final List<TripLabel> driveLabels;

    public TripLabelsRequest(int labelSequence, List<TripLabel> driveLabels) {
        this.labelSequence = labelSequence;
        this.driveLabels = driveLabels;
    }
}
