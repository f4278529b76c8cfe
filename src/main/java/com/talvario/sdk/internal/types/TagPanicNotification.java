package com.talvario.sdk.internal.types;

/**
 * The tag's report of a panic pressed on it: its panic counter, a nonce and how many seconds ago
 * it was pressed.
 */
public class TagPanicNotification {
    public final int counter;
    public final int nonce;
    public final int secondsAgo;

    public TagPanicNotification(int counter, int nonce, int secondsAgo) {
        this.counter = counter;
        this.nonce = nonce;
        this.secondsAgo = secondsAgo;
    }
}
