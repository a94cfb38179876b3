/*
 * Static holder of one session token; setting it replaces the old one, clearToken sets it to null,
 * and both run under the class lock.
 */
package com.paypal.merchant.sdk.internal.network;

/**
 * Holds the session token from the last device login.
 */
public class SessionTokenManager {

    private static String sessionToken;

    public static synchronized void setSessionToken(String token) {
        sessionToken = token;
    }

    public static synchronized void clearToken() {
        sessionToken = null;
    }
}
