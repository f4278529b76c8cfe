package com.talvario.sdk.internal.types;

/**
 * Where a location fix came from: the GPS or the network location provider.
 */
public enum LocationSource {
    GPS,
    NETLOC
}
