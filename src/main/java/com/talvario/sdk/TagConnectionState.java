package com.talvario.sdk;

/**
 * The state of the link to the tag, as the tag controller reports it.
 */
public enum TagConnectionState {
    CONNECTED,
    DISCONNECTED
}
