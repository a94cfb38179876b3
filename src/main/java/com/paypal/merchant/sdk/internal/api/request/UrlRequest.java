/*
 * Issues a GET for a caller-supplied endpoint with no body.
 */
package com.paypal.merchant.sdk.internal.api.request;

/**
 * GET request to a given endpoint URL.
 */
public class UrlRequest extends AbstractHereRequest {
    private String endpoint;

    public UrlRequest(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String getPath() {
        // The endpoint is used as the whole URL; unlike the other requests, no server base is
        // prepended.
        return endpoint;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getBody() {
        return null;
    }
}
