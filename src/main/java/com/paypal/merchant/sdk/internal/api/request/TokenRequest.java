/*
 * Exchanges an authorization code for tokens at the token service. It uses HTTP Basic credentials
 * built from the client id and secret, and a form-encoded body. It implements ServiceRequest
 * directly, so it supplies its own headers, timeout and retry count.
 */
package com.paypal.merchant.sdk.internal.api.request;

import android.util.Base64;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

public class TokenRequest implements ServiceRequest {

    private String clientId;
    private String clientSecret;
    private String authCode;

    // Base64-encoded "clientId:clientSecret" for the Basic auth header
    private byte[] encodedCredentials;

    public TokenRequest(String clientId, String clientSecret, String authCode) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authCode = authCode;

        // Encoded once, at construction. For client id "abc" and secret "xyz", "abc:xyz" encodes
        // to "YWJjOnh5eg==".
        this.encodedCredentials = Base64.encode((this.clientId + ":" + this.clientSecret).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Get the absolute URL to execute this request against
     */
    @Override
    public String getPath() {
        return ServerConfig.getSelectedServerUrl() + "/webapps/auth/protocol/openidconnect/v1/tokenservice";
    }

    /**
     * Get the HTTP method for this request
     *
     * @return Enumerated method
     */
    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.POST;
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic " + new String(encodedCredentials));
        headers.put("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
        return headers;
    }

    @Override
    public String getBody() {
        return String.format("grant_type=authorization_code&code=%s", this.authCode);
    }

    @Override
    public int getTimeout() {
        // The timeout is fixed at 10000 and the retry count is reported as zero.
        return 10000;
    }

    @Override
    public int getRetries() {
        return 0;
    }
}
