/*
 * Two constants, CONNECTED and DISCONNECTED, naming a network state after a change.
 */
package com.talvario.sdk.types;

public enum NetworkStateChange {
    CONNECTED,
    DISCONNECTED,
}
