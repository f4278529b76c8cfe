/*
 * Vehicle kinds; Vehicle parcels them through Java serialization.
 */
package com.talvario.sdk.types;

public enum VehicleType {
    CAR,
    MOTORCYCLE,
    TRUCK,
    OTHER
}
