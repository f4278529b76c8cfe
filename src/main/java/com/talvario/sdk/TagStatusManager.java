package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.TagSummary;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the last summary that the tag connection reported for each tag, by MAC address.
 */
public class TagStatusManager {
    public static TagStatusManager sInstance;

    public final Map<String, TagSummary> mSummaries = new HashMap<>();

    public static synchronized TagStatusManager get(Context context) {
        if (sInstance == null) {
            sInstance = new TagStatusManager();
        }
        return sInstance;
    }

    /// called by the tag connection whenever a tag connects, disconnects or reports its version
    public synchronized void onTagSummary(TagSummary summary) {
        mSummaries.put(summary.mac, summary);
    }

    /// null when no tag with this MAC has been seen
    public synchronized TagSummary getTagSummary(String mac) {
        return mac == null ? null : mSummaries.get(mac);
    }

    /// true while any tag is connected
    public synchronized boolean isConnected() {
        for (TagSummary summary : mSummaries.values()) {
            if (summary.isConnected) {
                return true;
            }
        }
        return false;
    }
}
