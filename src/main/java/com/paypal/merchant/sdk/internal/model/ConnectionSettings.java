/*
 * Carries a token type, a refresh token, an access token and an expiry count as four separate
 * fields, and each getter returns exactly what its setter last stored, since no field is derived
 * from another.
 */
package com.paypal.merchant.sdk.internal.model;

/**
 * Plain holder for token fields. No setter validates its input, and expiresIn stays 0
 * until it is set.
 */
public class ConnectionSettings {

    private String tokenType;

    private String refreshToken;

    private String accessToken;

    /**
     * A plain int with no unit attached, and the class never compares it with a clock.
     */
    private int expiresIn;

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }
}
