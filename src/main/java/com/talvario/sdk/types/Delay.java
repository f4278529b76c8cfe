package com.talvario.sdk.types;

/**
 * How soon results are wanted: NONE downloads them at once even when nothing changed.
 */
public enum Delay {
    NONE,
    NORMAL
}
