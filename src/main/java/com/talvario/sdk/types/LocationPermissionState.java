package com.talvario.sdk.types;

/**
 * Four exclusive states, combining system location service status with the app's permission.
 */
public enum LocationPermissionState {
    /* Location System services is enabled and application has location permission always */
    ALWAYS,

    /* Location System services is enabled and application has location permission only in foreground */
    WHEN_IN_USE,

    /* Location permission is denied */
    PERMISSION_DENIED,

    /* Location system services is disabled */
    SYSTEM_DISABLED
}
