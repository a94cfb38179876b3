/*
 * Marks success on any parsed response and failure on any error response. The body is not
 * inspected.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class SimpleResponseHandler extends AbstractHereResponse {
    @Override
    public void parseResponse(JSONObject jsonObject) {
        success = true;
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        success = false;
    }
}
