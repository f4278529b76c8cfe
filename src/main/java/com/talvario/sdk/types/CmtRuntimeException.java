package com.talvario.sdk.types;

/**
 * Thrown by the SDK's public calls on arguments they cannot take.
 */
public class CmtRuntimeException extends RuntimeException {
    public CmtRuntimeException(String message) {
        super(message);
    }
}
