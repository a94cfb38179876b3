package com.paypal.merchant.sdk.internal.network;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;

/**
 * Container for HTTP response data
 *
 */
public class HttpResponseData {

    /** The Http status code. */
    public final int statusCode;

    /** Raw body bytes. */
    public final byte[] body;

    /** Response headers. */
    public final Map<String, String> headers;

    /** Flag telling whether the response came from the network. */
    public final boolean fromNetwork;

    /**
     * Creates a new response data object.
     * @param statusCode the HTTP status code
     * @param data the response body
     * @param headers HTTP headers
     * @param fromNetwork whether this was a network response
     */
    public HttpResponseData(int statusCode, byte[] data, Map<String, String> headers,
                            boolean fromNetwork) {
        // The array and map are stored as given, not copied, so later changes by the caller show
        // through.
        this.statusCode = statusCode;
        this.body = data;
        this.headers = headers;
        this.fromNetwork = fromNetwork;
    }

    /**
     * Local response: status 200, empty immutable headers, fromNetwork false.
     */
    public HttpResponseData(byte[] body) {
        this(HttpURLConnection.HTTP_OK, body, Collections.<String, String>emptyMap(), false);
    }

    /**
     * Same defaults as above, but the headers are kept as passed.
     */
    public HttpResponseData(byte[] body, Map<String, String> headers) {
        this(HttpURLConnection.HTTP_OK, body, headers, false);
    }

}
