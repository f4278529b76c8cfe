package com.talvario.sdk.types;

/**
 * The temporary AWS credentials the app server hands out for the results bucket; null until
 * fetched and after a client failure.
 */
public class AwsTokens {
    public static AwsTokens sTokens;

    public String accessKey;
    public String secretKey;
    public String sessionToken;

    public static synchronized AwsTokens get() {
        return sTokens;
    }

    public static synchronized void set(AwsTokens tokens) {
        sTokens = tokens;
    }
}
