package com.paypal.merchant.sdk.internal.network;

import android.content.Context;

import com.a.a.a.j;
import com.a.a.a.k;
import com.a.a.h;
import com.a.a.p;
import com.a.a.v;
import com.a.a.w;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.HttpStatusText;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import java.util.Map;

/**
 * An implementation of the service interface used with the SDK that uses the Volley library to perform HTTP REST
 * requests.
 */
public class VolleyServiceImpl implements RequestExecutor {
    private static final String TAG = "PPHSDK+ServiceInterfaceVolleyImpl";

    /**
     * Created eagerly and shared by every caller; init must run before execute, because execute
     * uses requestQueue without a null check.
     */
    private static VolleyServiceImpl INSTANCE = new VolleyServiceImpl();

    public static RequestExecutor getInstance() {
        return INSTANCE;
    }

    private p requestQueue;

    @Override
    public void init(Context context) {
        requestQueue = j.a(context);
    }

    @Override
    public boolean isReady() {
        return false;
    }


    @Override
    public void execute(final ServiceRequest request, final ResponseCallback2 callback) {
        // When the network is unavailable, no request is built and the callback is delivered
        // directly on the calling thread.
        if (!SdkCore.isNetworkAvailable()) {

            SdkLogger.logError(TAG, "Network Unavailable Error");
            ServiceResponse response = callback.getResponse();
            response.addError(new ErrorResponseException("01016", "ERROR DURING NETWORK CALL", "no network available"));
            callback.deliver(response);

        } else {

            // Volley request method codes
            int method = 0;
            // Any other HttpMethod value keeps code 0, the GET code. A null method throws
            // NullPointerException from the enum switch.
            switch (request.getMethod2()) {
                case GET:
                    method = 0;
                    break;
                case POST:
                    method = 1;
                    break;
                case PUT:
                    method = 2;
                    break;
                case DELETE:
                    method = 3;
                    break;

            }

            com.a.a.j.b_2<com.a.a.b_2> listener = new com.a.a.j.b_2<com.a.a.b_2>() {
                @Override
                public void a(com.a.a.b_2 response) {
                    String body = new String(response.b);

                    logResponse(response, "onResponse", request.getPath(), body, 0L);
                    // A non-empty body is passed through as is. An empty body becomes "{}" for
                    // DELETE or status 200, so it reads as an empty JSON object. Any other empty
                    // response sets no result before delivery.
                    if (response.b != null && response.b.length > 0) {
                        callback.getResponse().setSuccessResponse(new HttpResponseData(response.a, response.b, response.c, response.d));
                    } else if (request.getMethod2() == ServiceRequest.HttpMethod.DELETE || response.a == 200) {
                        callback.getResponse().setSuccessResponse(new HttpResponseData(response.a, new String("{}").getBytes(), response.c, response.d));
                    }
                    // Runs on every call, even when neither branch above set a result.
                    callback.deliver(callback.getResponse());
                }
            };

            com.a.a.j.a_2 errorListener = new com.a.a.j.a_2() {
                @Override
                public void a(v error) {
                    String body = "";
                    // If error.a is present, an empty body is replaced by the status text and
                    // stored as an error. A non-empty body goes through setSuccessResponse with
                    // its original status code, so consumers must read statusCode to tell failures
                    // apart.
                    if (error.a != null) {
                        body = new String(error.a.b);
                        if (StringUtils.isEmpty(body)) {
                            body = HttpStatusText.describe(error.a.a);
                            callback.getResponse().setErrorResponse(new HttpResponseData(error.a.a, body.getBytes(), error.a.c, error.a.d));
                        } else {
                            callback.getResponse().setSuccessResponse(new HttpResponseData(error.a.a, body.getBytes(), error.a.c, error.a.d));
                        }
                        logErrorResponse(request, "onErrorResponse", body, 0L);

                    } else {
                        logErrorResponse(request, "onErrorResponse", "[NONE RECEIVED", 0L);
                        SdkLogger.logDebug(TAG, new StringBuilder("RESPONSE BODY: [NONE RECEIVED]").toString());
                        callback.getResponse().setSuccessResponse(new HttpResponseData(new String("{}").getBytes()));
                    }
                    callback.deliver(callback.getResponse());
                }
            };

            String body = request.getBody();
            logRequest(request, "submit", body);
            SdkLogger.logDebug(TAG, "method : " + method + " , URI : " + request.getPath() + " , Payload : " + body);
            k httpReq = new k(method, request.getPath(), body, listener, errorListener) {
                @Override
                public Map<String, String> g() throws h {
                    return request.getHeaders();
                }

                @Override
                protected com.a.a.j a(com.a.a.b_2 response) {
                    return com.a.a.j.a(response, com.a.a.a.a_2.a(response));
                }

            };

            // The retry count and timeout are read from the request on each call, not copied when
            // the request is submitted.
            httpReq.a(new w() {
                @Override
                public int a() {
                    return request.getRetries();
                }

                @Override
                public int b() {
                    return request.getTimeout();
                }

                @Override
                public void a(v error) throws v {
                    // Once super.a(error) returns, one error entry is added to the response for
                    // this call and the same error is rethrown.
                    super.a(error);
                    com.a.a.b_2 response = error.a;

                    if (response != null && b() < request.getTimeout()) {
                        callback.getResponse().addError(new ErrorResponseException(response.a + "", "ATTEMPTING NETWORK RETRY ....", new String(response.b)));

                    } else if (response != null && b() >= request.getTimeout()) {
                        callback.getResponse().addError(new ErrorResponseException(response.a + "" + "", "MAX NETWORK RETRIES REACHED", new String(response.b)));

                    } else if (error != null && error.getCause() != null) {
                        callback.getResponse().addError(new ErrorResponseException("01038", "ERROR DURING NETWORK RETRY", error.getCause().toString()));
                    } else {
                        callback.getResponse().addError(new ErrorResponseException("01038", "ERROR DURING NETWORK RETRY", "no error cause available"));
                    }
                    throw error;
                }
            });
            requestQueue.a(httpReq);
        }

    }

    /**
     * Every caller here passes started as 0L, so the time reads "0.0". A value of 2500 would print
     * "2.5".
     */
    private void logResponse(com.a.a.b_2 response, String method, String path, String body, long started) {
        SdkLogger.logDebug(TAG, new StringBuilder("RESPONSE BODY: ").append(body).toString());
        String name = response.getClass().getName();
        String uri = path;
        String time = Double.toString(started / 1000.0);
        String headers = formatHeaders(response.c);
        StringBuilder ret = new StringBuilder()
                .append("\n--- ").append(name).append(" ").append(uri).append(" (in ").append(time);
        ret.append("s) \n\nHeaders: ").append(headers).append("\n\nData: ").append(body);
        SdkLogger.logEventWithTag(SdkLogger.LogLevel.Verbose, "ServiceInterfaceVolleyImpl", 0, method, name, 0L, ret
                .toString());

    }

    /**
     * Logs at Error level. Headers come from the request, because no response may exist.
     */
    private void logErrorResponse(ServiceRequest request, String method, String body, long started) {
        SdkLogger.logDebug(TAG, new StringBuilder("RESPONSE BODY: ").append(body).toString());
        String name = request.getClass().getName();
        String uri = request.getPath();
        String time = Double.toString(started / 1000.0);
        String headers = formatHeaders(request.getHeaders());
        StringBuilder ret = new StringBuilder()
                .append("\n--- ").append(name).append(" ").append(uri).append(" (in ").append(time);
        ret.append("s) \n\nHeaders: ").append(headers).append("\n\nData: ").append(body);

        SdkLogger.logEventWithTag(SdkLogger.LogLevel.Error, "ServiceInterfaceVolleyImpl", 0, method, name, 0L, ret.toString());

    }

    /**
     * Logs the outgoing request at Verbose before it is queued. The body is written in full;
     * headers go through formatHeaders.
     */
    private void logRequest(ServiceRequest request, String method, String body) {
        SdkLogger.logDebug(TAG, new StringBuilder("Request payload: ").append(body).toString());
        String name = request.getClass().getName();
        String uri = request.getPath();
        String httpMethod = request.getMethod2().toString();
        String headers = formatHeaders(request.getHeaders());
        StringBuilder ret = new StringBuilder()
                .append("\n--- ").append(method).append(" (").append(httpMethod).append(" ").append(uri).append(")");
        ret.append("\n\nHeaders: ").append(headers).append("\n\nData: ").append(body);
        SdkLogger
                .logEvent(SdkLogger.LogLevel.Verbose, "ServiceInterfaceVolleyImpl", 0, method, name, 0L, ret.toString());
    }

    /** Formats the headers for logging, redacting the authorization tokens. */
    private String formatHeaders(Map<String, String> hdrs) {
        StringBuilder headers = new StringBuilder("{\n");
        // hdrs must not be null. Keys are compared exactly, so only these two spellings are
        // masked. For example, {Authorization=abc, Accept=x} yields "  Authorization =
        // [-REDACTED-]" and "  Accept = x" in map order, followed by a blank line and "}".
        for (Map.Entry<String, String> h : hdrs.entrySet()) {
            String val = h.getValue();
            if (h.getKey().equals("X-PAYPAL-DEVICE-AUTH-TOKEN") || h.getKey().equals("Authorization")) {
                val = "[-REDACTED-]";
            }
            headers.append("  ");
            headers.append(h.getKey());
            headers.append(" = ");
            headers.append(val);
            headers.append("\n");
        }
        headers.append("\n}");
        return headers.toString();
    }
}
