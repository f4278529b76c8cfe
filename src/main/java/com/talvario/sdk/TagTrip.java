package com.talvario.sdk;

/**
 * The trip the connected tag is recording: the tag's MAC, its trip number and how many times the
 * phone has connected to it.
 */
public class TagTrip {
    public final String macAddress;
    public final int tripNumber;
    public final int connectionCount;

    public TagTrip(String macAddress, int tripNumber, int connectionCount) {
        this.macAddress = macAddress;
        this.tripNumber = tripNumber;
        this.connectionCount = connectionCount;
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    @Override
    public String toString() {
        return "TagTrip{mac=" + macAddress + ", tripNumber=" + tripNumber + ", connectionCount=" + connectionCount + '}';
    }
}
