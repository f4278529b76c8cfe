/*
 * Pairs a server-call status with how many files and bytes moved. The one-argument constructor is
 * for outcomes where nothing was transferred: it sets both counts to zero.
 */
package com.talvario.sdk.internal.types;

/**
 * A status with the number of files moved and their bytes.
 */
public class NetworkResult {
    public final NetworkResultStatus status;
    public final int fileCount;
    public final long bytes;

    public NetworkResult(NetworkResultStatus status) {
        this(status, 0, 0L);
    }

    public NetworkResult(NetworkResultStatus status, int fileCount, long bytes) {
        this.status = status;
        this.fileCount = fileCount;
        this.bytes = bytes;
    }

    @Override
    public String toString() {
        return "NetworkResult{status=" + status + ", fileCount=" + fileCount + ", bytes=" + bytes + '}';
    }
}
