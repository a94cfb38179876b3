/*
 * Marks the request successful whenever a response body is parsed, and failed on any error
 * response, without reading the body.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class BooleanResponseHandler extends AbstractHereResponse {
    @Override
    public void parseResponse(JSONObject jsonObject) {
        success = true;
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        success = false;
    }
}
