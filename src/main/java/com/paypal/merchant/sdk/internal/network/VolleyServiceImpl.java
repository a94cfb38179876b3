/*
 * Sends each ServiceRequest asynchronously through a single Volley RequestQueue, which init must
 * create before a request is queued. execute takes the listener's response object once and rejects
 * the request with an error when no network is available. Otherwise it maps the verb to a Volley
 * method code and builds a JsonRequest carrying the request's body and headers. It then attaches a
 * retry policy driven by the request's retry count and timeout, and queues it. Volley later calls
 * one of the two listeners, and each fills that same response and calls deliver. The logging
 * helpers write request and reply details with authorization headers masked.
 */
package com.paypal.merchant.sdk.internal.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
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
     * Eagerly created singleton; getInstance returns this one object, so every caller shares the
     * queue set in init.
     */
    private static VolleyServiceImpl INSTANCE = new VolleyServiceImpl();

    public static RequestExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * Null until init runs; queuing a request before that would dereference null.
     */
    private RequestQueue requestQueue;

    @Override
    public void init(Context context) {
        // Volley.newRequestQueue creates and starts a queue with its own disk cache and dispatcher
        // threads; a second init replaces the field with another queue.
        requestQueue = Volley.newRequestQueue(context);
    }

    @Override
    public boolean isReady() {
        return false;
    }


    @Override
    public void execute(final ServiceRequest request, final ResponseListener callback) {
        // Taken once: a callback may build a new response on every getResponse call.
        final ServiceResponse serviceResponse = callback.getResponse();
        // With no network the request is never queued: error 01016 is added and deliver runs at
        // once on the calling thread.
        if (!SdkCore.isNetworkAvailable()) {

            SdkLogger.logError(TAG, "Network Unavailable Error");
            serviceResponse.addError(new ErrorResponseException("01016", "ERROR DURING NETWORK CALL", "no network available"));
            callback.deliver(serviceResponse);

        } else {

            // Volley request method codes
            int method = Request.Method.GET;
            // Volley uses its own int codes; GET is preset, so any request method not listed in
            // the switch is sent as GET.
            switch (request.getRequestMethod()) {
                case GET:
                    method = Request.Method.GET;
                    break;
                case POST:
                    method = Request.Method.POST;
                    break;
                case PUT:
                    method = Request.Method.PUT;
                    break;
                case DELETE:
                    method = Request.Method.DELETE;
                    break;

            }

            Response.Listener<NetworkResponse> listener = new Response.Listener<NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    // Decoded with the platform default charset for logging only; the raw bytes,
                    // not this String, are what is stored below.
                    String body = new String(response.data);

                    logResponse(response, "onResponse", request.getPath(), body, 0L);
                    // A non-empty body is passed through as is. An empty body (any 2xx status, as
                    // Volley hands only those here) becomes "{}", so it reads as an empty JSON object.
                    if (response.data != null && response.data.length > 0) {
                        serviceResponse.setSuccessResponse(new HttpResponseData(response.statusCode, response.data, response.headers, response.notModified));
                    } else {
                        serviceResponse.setSuccessResponse(new HttpResponseData(response.statusCode, "{}".getBytes(), response.headers, response.notModified));
                    }
                    callback.deliver(serviceResponse);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String body = "";
                    // If error.networkResponse is present, an empty body is replaced by the status
                    // text and stored as an error. A non-empty body goes through setSuccessResponse
                    // with its original status code, so consumers must read statusCode to tell
                    // failures apart.
                    if (error.networkResponse != null) {
                        NetworkResponse r = error.networkResponse;
                        body = new String(r.data);
                        if (StringUtils.isEmpty(body)) {
                            body = HttpStatusText.describe(r.statusCode);
                            serviceResponse.setErrorResponse(new HttpResponseData(r.statusCode, body.getBytes(), r.headers, r.notModified));
                        } else {
                            serviceResponse.setSuccessResponse(new HttpResponseData(r.statusCode, body.getBytes(), r.headers, r.notModified));
                        }
                        // Logged after the response is filled, using the request's headers, since
                        // the reply's are not passed to this helper.
                        logErrorResponse(request, "onErrorResponse", body, 0L);

                    } else {
                        logErrorResponse(request, "onErrorResponse", "[NONE RECEIVED", 0L);
                        SdkLogger.logDebug(TAG, "RESPONSE BODY: [NONE RECEIVED]");
                        // No reply at all (timeout, no connection): delivered as an error.
                        serviceResponse.addError(new ErrorResponseException("01038", "ERROR DURING NETWORK CALL", error.toString()));
                    }
                    callback.deliver(serviceResponse);
                }
            };

            String body = request.getBody();
            logRequest(request, "submit", body);
            SdkLogger.logDebug(TAG, "method : " + method + " , URI : " + request.getPath() + " , Payload : " + body);
            // Extending JsonRequest gives the body UTF-8 encoding and a JSON content type; the
            // type parameter is NetworkResponse, so the raw reply, not parsed JSON, reaches the
            // listener.
            JsonRequest<NetworkResponse> httpReq = new JsonRequest<NetworkResponse>(method, request.getPath(), body, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Replaces Volley's empty default header map with the request's own headers
                    // each time the request is sent.
                    return request.getHeaders();
                }

                @Override
                protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
                    // No parsing: the NetworkResponse is passed through unchanged, with a cache
                    // entry derived from its caching headers.
                    return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
                }

            };

            // Overriding the getters makes Volley use request.getTimeout() in milliseconds as the
            // socket timeout, and report request.getRetries() as the current count, instead of the
            // values the parent tracks internally.
            httpReq.setRetryPolicy(new DefaultRetryPolicy() {
                @Override
                public int getCurrentRetryCount() {
                    return request.getRetries();
                }

                @Override
                public int getCurrentTimeout() {
                    return request.getTimeout();
                }

                @Override
                public void retry(VolleyError error) throws VolleyError {
                    // Once super.retry(error) returns, one error entry is added to the response for
                    // this call and the same error is rethrown.
                    super.retry(error);
                    // If super.retry throws because no attempt remains, none of the entries below
                    // is added. error.networkResponse is null for timeouts and connection
                    // failures, which fall through to the cause-based branches.
                    NetworkResponse response = error.networkResponse;

                    if (response != null && getCurrentTimeout() < request.getTimeout()) {
                        serviceResponse.addError(new ErrorResponseException(response.statusCode + "", "ATTEMPTING NETWORK RETRY ....", new String(response.data)));

                    } else if (response != null && getCurrentTimeout() >= request.getTimeout()) {
                        serviceResponse.addError(new ErrorResponseException(response.statusCode + "", "MAX NETWORK RETRIES REACHED", new String(response.data)));

                    } else if (error != null && error.getCause() != null) {
                        serviceResponse.addError(new ErrorResponseException("01038", "ERROR DURING NETWORK RETRY", error.getCause().toString()));
                    } else {
                        serviceResponse.addError(new ErrorResponseException("01038", "ERROR DURING NETWORK RETRY", "no error cause available"));
                    }
                    // A throw from retry makes Volley stop and hand this error to errorListener,
                    // which then fills the response and calls deliver.
                    throw error;
                }
            });
            // The request runs on Volley's threads; execute returns right away, and the outcome
            // arrives only through deliver.
            requestQueue.add(httpReq);
        }

    }

    /**
     * started is always 0L from execute, so 0 / 1000.0 renders as 0.0 and the log reads (in 0.0s).
     */
    private void logResponse(NetworkResponse response, String action, String path, String body, long started) {
        SdkLogger.logDebug(TAG, new StringBuilder("RESPONSE BODY: ").append(body).toString());
        String name = response.getClass().getName();
        String uri = path;
        String time = Double.toString(started / 1000.0);
        String headers = formatHeaders(response.headers);
        StringBuilder ret = new StringBuilder()
                .append("\n--- ").append(name).append(" ").append(uri).append(" (in ").append(time);
        ret.append("s) \n\nHeaders: ").append(headers).append("\n\nData: ").append(body);
        SdkLogger.logEventWithTag(SdkLogger.LogLevel.Verbose, "ServiceInterfaceVolleyImpl", 0, action, name, 0L, ret
                .toString());

    }

    /**
     * Unlike logResponse, this takes its class name, path and headers from the request, since an
     * error may arrive with no reply, and it logs at Error level.
     */
    private void logErrorResponse(ServiceRequest request, String action, String body, long started) {
        SdkLogger.logDebug(TAG, new StringBuilder("RESPONSE BODY: ").append(body).toString());
        String name = request.getClass().getName();
        String uri = request.getPath();
        String time = Double.toString(started / 1000.0);
        String headers = formatHeaders(request.getHeaders());
        StringBuilder ret = new StringBuilder()
                .append("\n--- ").append(name).append(" ").append(uri).append(" (in ").append(time);
        ret.append("s) \n\nHeaders: ").append(headers).append("\n\nData: ").append(body);

        SdkLogger.logEventWithTag(SdkLogger.LogLevel.Error, "ServiceInterfaceVolleyImpl", 0, action, name, 0L, ret.toString());

    }

    /**
     * Logs at Verbose level before queuing, with the verb from the enum's toString; a null body
     * prints as null.
     */
    private void logRequest(ServiceRequest request, String action, String body) {
        SdkLogger.logDebug(TAG, new StringBuilder("Request payload: ").append(body).toString());
        String name = request.getClass().getName();
        String uri = request.getPath();
        String httpMethod = request.getRequestMethod().toString();
        String headers = formatHeaders(request.getHeaders());
        StringBuilder ret = new StringBuilder()
                .append("\n--- ").append(action).append(" (").append(httpMethod).append(" ").append(uri).append(")");
        ret.append("\n\nHeaders: ").append(headers).append("\n\nData: ").append(body);
        SdkLogger
                .logEvent(SdkLogger.LogLevel.Verbose, "ServiceInterfaceVolleyImpl", 0, action, name, 0L, ret.toString());
    }

    /** Formats the headers for logging, redacting the authorization tokens. */
    private String formatHeaders(Map<String, String> hdrs) {
        // hdrs must not be null. Keys are matched exactly, case included; e.g.
        // Authorization=Bearer abc becomes the line "  Authorization = [-REDACTED-]".
        StringBuilder headers = new StringBuilder("{\n");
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
        // The closing brace follows an extra newline, so the output has a blank line before }.
        headers.append("\n}");
        return headers.toString();
    }
}
