/*
 * Keeps a successful JSON body as text for getJson and checks that it contains a deviceUpdateInfo
 * object. A failed reply only clears the success flag.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json response class to return json string
 */
public class RawJsonResponse extends AbstractHereResponse {

    private String json;

    public RawJsonResponse() {
    }

    @Override
    public void parseJson(JSONObject json) {
        // success is set before the check, so a body without deviceUpdateInfo still counts as
        // success and only gets error 01020 added.
        success = true;
        try {
            if (null != json) {
                // The text is stored before the key check, so getJson returns the body even when
                // the check fails.
                this.json = json.toString();
                // throws when "deviceUpdateInfo" is missing
                json.getJSONObject("deviceUpdateInfo");
            }
        } catch (JSONException e) {
            SdkLogger.logErrorWithCause(
                "PPHSDK",
                "JSONException in onSuccess of DefaultHereJsonResponse.",
                e
            );
            addError(
                new ErrorResponseException(
                    "01020",
                    "Error while processing JSON response.",
                    ""));

        }
    }

    @Override
    public void setFailure(HttpResponseData data) {
        success = false;
    }

    public String getJson() {
        return json;
    }
}
