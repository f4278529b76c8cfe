package com.talvario.sdk;

import com.talvario.sdk.internal.types.NetworkResultStatus;

/**
 * How a configuration fetch went: its status and HTTP code, the settings stored, and whether the
 * fetch should be tried again.
 */
public class ConfigFetchResult {
    public final NetworkResultStatus status;
    public final int code;
    public final int settings;
    public final boolean reschedule;

    public ConfigFetchResult(NetworkResultStatus status, int code, int settings, boolean reschedule) {
        this.status = status;
        this.code = code;
        this.settings = settings;
        this.reschedule = reschedule;
    }

    @Override
    public String toString() {
        return "ConfigFetchResult{status=" + status + ", code=" + code + ", settings=" + settings + ", reschedule=" + reschedule + '}';
    }
}
