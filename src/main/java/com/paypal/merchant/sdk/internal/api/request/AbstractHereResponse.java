/*
 * Base class for JSON responses: the network layer hands it a raw HTTP reply, and it either
 * records an error or passes the parsed body down the parseJson → parseResponse → onResponse
 * chain, where a subclass takes over. Successful replies go through setSuccessResponse. That
 * method still looks inside the body for an error object, so a 2xx reply can end as a failure.
 * Errors go through setErrorResponse. Both paths keep their outcome in the error list inherited
 * from BaseResponse.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.network.ServiceResponse;
import com.paypal.merchant.sdk.internal.base.BaseResponse;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHereResponse extends BaseResponse
    implements ServiceResponse<JSONObject, HttpResponseData> {
    private String correlationId;
    protected HttpResponseData result;

    @Override
    public HttpResponseData getResult() {
        return result;
    }

    @Override
    public void setSuccessResponse(HttpResponseData data) {
        // The raw reply is kept before parsing, so getResult returns it even when the body turns
        // out not to be valid JSON.
        this.result = data;
        try {
            JSONObject responseJson = new JSONObject(new String(data.body));
            // The null default makes a missing key read as null rather than an empty string; the
            // length check below also treats an empty code as no error.
            String errorCode =
                responseJson.optString("errorCode",
                    null); //captures an error JSON inside a success response
            if (errorCode != null && errorCode.length() > 0) {
                // getString throws when errorType or correlationId is absent, which ends up in the
                // catch below: only the parse error 01034 is recorded, and setFailure is not
                // called.
                String errorType = responseJson.getString("errorType");
                String errorMessage = responseJson.optString("message");
                String developerMessage = responseJson.optString("developerMessage");
                String correlationId = responseJson.getString("correlationId");
                setCorrelationId(correlationId);
                // A message containing "Invalid Token" is mapped to the fixed code 520003, and the
                // authentication listeners are told before the error is added.
                if (errorMessage != null && errorMessage.indexOf("Invalid Token") >= 0) {
                    //we notify the authentication listeners and then add an error
                    PayPalHereSDK.notifyAuthenticationListeners();
                    addError(
                        new ErrorResponseException(
                            "520003",
                            errorType,
                            errorMessage,
                            developerMessage
                        )
                    );
                } else {
                    addError(
                        new ErrorResponseException(
                            data,
                            errorCode,
                            errorType,
                            errorMessage,
                            developerMessage,
                            null
                        )
                    );
                }
                // setFailure runs on both error branches, after the error is added, so subclasses
                // can reset their own result state.
                setFailure(data);
            } else {
                //all good...continuing on, to success processing
                parseJson(responseJson);
            }
        } catch (JSONException e) {
            // Any body that is not a JSON object, including an empty one, lands here with code
            // 01034; parseJson is never reached.
            addError(new ErrorResponseException("01034",
                "Error parsing JSON.", null));
            SdkLogger.logErrorWithCause(
                "PPHSDK",
                "Error parsing JSON response string.",
                e
            );
        }
    }

    @Override
    public void setData(JSONObject data) {
        // Data that is already parsed skips the error-object check in setSuccessResponse and goes
        // straight into the subclass chain.
        parseJson(data);
    }

    /**
     * Subclasses override one of parseJson, parseResponse or onResponse.
     */
    public void parseJson(JSONObject json) {
        parseResponse(json);
    }

    public void parseResponse(JSONObject json) {
        onResponse(json);
    }

    public void onResponse(JSONObject json) {
    }

    @Override
    public void setErrorResponse(HttpResponseData data) {
        // The HTTP status code, for example 404 becoming "404", serves as the error code and the
        // raw body text as the last argument. setFailure is not called on this path.
        addError(
            new ErrorResponseException(
                String.valueOf(data.statusCode),
                "",
                new String(data.body)
            )
        );
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setCorrelationId(String correlationId) {
        // Stores the correlation ID
        this.correlationId = correlationId;
    }
}
