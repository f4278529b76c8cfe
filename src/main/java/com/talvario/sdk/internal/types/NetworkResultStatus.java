package com.talvario.sdk.internal.types;

/**
 * Outcome of a server call: SUCCESS, a failure worth retrying (NETWORK_FAILURE: no answer or a
 * 5xx), a local failure, a rejection (CLIENT_ERROR: 4xx), expired credentials, or nothing to do.
 */
public enum NetworkResultStatus {
    SUCCESS,
    NETWORK_FAILURE,
    LOCAL_FAILURE,
    CLIENT_ERROR,
    CREDENTIALS_EXPIRED,
    NO_ACTION
}
