/*
 * Two constants, CONNECTED and DISCONNECTED, naming a Wi-Fi state after a change.
 */
package com.talvario.sdk.types;

public enum WiFiStateChange {
    CONNECTED,
    DISCONNECTED,
}
