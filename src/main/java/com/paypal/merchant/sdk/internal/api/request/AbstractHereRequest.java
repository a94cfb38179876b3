package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class implements {@link ServiceRequest} and acts as an abstract wrapping around network
 * requests.
 */
public abstract class AbstractHereRequest implements ServiceRequest {

    private Date createdAt = null;

    /**
     * This is the start time for elapsedMillis.
     */
    public AbstractHereRequest() {
        createdAt = new Date();
    }

    /**
     * Sets headers for http requests
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The token is read on every call, so a token refreshed after construction is still picked
        // up.
        headers.put(
            "Authorization",
            "Bearer " + SdkCore.getCredentials().getToken()
        );
        return headers;
    }

    @Override
    public int getTimeout() {
        return 10000;
    }

    @Override
    public int getRetries() {
        return 1;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Difference of milliseconds between created and now.
     */
    public long elapsedMillis() {
        // This uses wall-clock time, so a clock change between creation and now shifts the result.
        return new Date().getTime() - getCreatedAt().getTime();
    }
}
