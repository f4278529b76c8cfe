/*
 * A success flag, the drive summaries and a processing sequence number.
 */
package com.talvario.sdk.types;

import java.util.List;

public class TripListResponse {
    public boolean isSuccess;
    public List<TripSummary> drives;
    public int processingSequence;
}
