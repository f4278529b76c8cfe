package com.talvario.sdk;

/// provides the session id, user id and user secret
public interface SecretsProvider {
    /**
     * Implementations may hold fixed values; TestSecretsProvider returns its constructor
     * arguments.
     */
    String getSessionId();
    long getUserID();
    String getUserSecret();
}
