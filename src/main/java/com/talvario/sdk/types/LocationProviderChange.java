/*
 * One constant, CHANGE, signals a change but carries no detail.
 */
package com.talvario.sdk.types;

public enum LocationProviderChange {
    CHANGE,
}
