package com.paypal.merchant.sdk.internal.model;

/**
 * Plain holder for connection fields. No setter validates its input, and timeoutSeconds stays 0
 * until it is set.
 */
public class ConnectionSettings {

    private String host;

    private String token;

    private String region;

    private int timeoutSeconds;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
}
