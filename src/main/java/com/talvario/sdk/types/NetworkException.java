package com.talvario.sdk.types;

/**
 * A server call that failed: the HTTP code (-1 when no answer came) and what was said.
 */
public class NetworkException extends Exception {
    public final int code;

    public NetworkException(int code, String message) {
        super(message);
        this.code = code;
    }
}
