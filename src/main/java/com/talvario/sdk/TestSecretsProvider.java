/*
 * Fixed SecretsProvider whose getters return the session id, user secret and user id given to the
 * constructor, unchanged.
 */
package com.talvario.sdk;

public class TestSecretsProvider implements SecretsProvider {
    public final String sessionId;
    public final String userSecret;
    public final long userId;

    public TestSecretsProvider(String sessionId, String userSecret, long userId) {
        this.sessionId = sessionId;
        this.userSecret = userSecret;
        this.userId = userId;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public long getUserID() {
        return userId;
    }

    @Override
    public String getUserSecret() {
        return userSecret;
    }
}
