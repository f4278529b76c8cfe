package com.talvario.sdk.types;

/**
 * Posted on the bus when the user signs in or is deregistered.
 */
public enum AuthStateChange {
    REGISTERED,
    DEREGISTERED
}
