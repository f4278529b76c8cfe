/*
 * Two constants, ON and OFF, naming the Bluetooth state reported after a change.
 */
package com.talvario.sdk.types;

public enum BluetoothStateChange {
    ON,
    OFF,
}
