package com.talvario.sdk.types;

/**
 * A change of the tag connection, as TagConnectionStatusObserver publishes it.
 */
public enum TagConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
