package com.talvario.sdk;

/**
 * A drive whose recording was interrupted and has not ended.
 */
public class InterruptedDrive {
    public final String driveId;

    public InterruptedDrive(String driveId) {
        this.driveId = driveId;
    }
}
