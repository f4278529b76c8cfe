package com.talvario.sdk.types;

/**
 * Posted on the bus when the trip list changed: REMOTE_METADATA when the drive list brought
 * changes, REMOTE when downloaded results may have changed.
 */
public enum TripListChange {
    REMOTE,
    REMOTE_METADATA
}
