/*
 * Describes one HTTP request: its full URL, optional body, headers, timeout, retry count and
 * method.
 */
package com.paypal.merchant.sdk.internal.network;

import java.util.Map;

/**
 * A request sent by the executors. Requests name their method under getRequestMethod, getMethod or
 * getHttpMethod; the defaults chain them so that the one a request overrides is the one used.
 */
public interface ServiceRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * @return the full URL
     */
    public String getPath();

    /**
     * @return the body, or null for none
     */
    public String getBody();

    public Map<String, String> getHeaders();

    public int getTimeout();

    public int getRetries();

    /**
     * Resolution runs from getRequestMethod to getMethod to getHttpMethod. A request that
     * overrides only getHttpMethod with POST gets POST from all three, and one that overrides none
     * gets GET.
     */
    public default HttpMethod getRequestMethod() {
        return getMethod();
    }

    public default HttpMethod getMethod() {
        return getHttpMethod();
    }

    public default HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }
}
