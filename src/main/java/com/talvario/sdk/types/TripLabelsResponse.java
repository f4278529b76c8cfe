/*
 * A success flag, a label sequence and drive labels, all mutable.
 */
package com.talvario.sdk.types;

import java.util.List;

public class TripLabelsResponse {
    public boolean isSuccess;
    public int labelSequence;
    public List<TripLabel> driveLabels;
}
