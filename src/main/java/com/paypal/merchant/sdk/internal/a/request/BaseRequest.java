/*
 * Base for the JSON POST requests in this package. The constructor captures the SDK credentials
 * and a creation time. The class then supplies the shared headers, the POST method, a 15-second
 * timeout and one retry, so each subclass adds only getPath and getBody.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

abstract public class BaseRequest implements ServiceRequest {

    private Credentials credentials;
    private Date createdAt;

    public BaseRequest() {
        // The credentials object is fetched once, at construction; getHeaders reads its token
        // again on every call.
        this.credentials = SdkCore.getCredentials();
        this.createdAt = new Date();
    }

    @Override
    public Map<String, String> getHeaders() {
        // headers
        Map<String, String> headers = new HashMap<String, String>();
        SdkLogger.logDebug("PPHSDK+SessionToken", "Session Token present = " + (credentials.getToken() != null));
        SdkLogger.logDebug("PPHSDK+SessionToken", "App id = " + SdkCore.getClientId());

        headers.put("X-PAYPAL-DEVICE-AUTH-TOKEN", credentials.getToken());
        headers.put("X-PAYPAL-REQUEST-DATA-FORMAT", "JSON");
        headers.put("X-PAYPAL-RESPONSE-DATA-FORMAT", "JSON");
        headers.put("X-PAYPAL-APPLICATION-ID", SdkCore.getClientId());
        headers.put("X-PAYPAL-REQUEST-SOURCE", "MPA-DEVICE");
        headers.put("X-PAYPAL-DEVICE-IPADDRESS", "127.0.0.1");

        // CLIENT-AUTH is added only when SdkCore reports no active session; with an active session
        // the header is absent.
        if (!SdkCore.isSessionActive()) {
            headers.put("CLIENT-AUTH", "No Cert");
        }
        return headers;
    }

    @Override
    public HttpMethod getRequestMethod() {
        return HttpMethod.POST;
    }

    @Override
    public int getTimeout() {
        return 15 * 1000;
    }

    @Override
    public int getRetries() {
        return 1;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public long getElapsedMillis() {
        // Milliseconds since construction: created at 1000 and called at 4500 gives 3500.
        return new Date().getTime() - getCreatedAt().getTime();
    }


}
