package com.talvario.sdk.types;

/**
 * What is known of one tag: its MAC, whether it is connected, when it last connected (epoch ms)
 * and its firmware version.
 */
public class TagSummary {
    public final String mac;
    public final boolean isConnected;
    public final long lastConnectionTs;
    public final String version;

    public TagSummary(String mac, boolean isConnected, long lastConnectionTs, String version) {
        this.mac = mac;
        this.isConnected = isConnected;
        this.lastConnectionTs = lastConnectionTs;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
