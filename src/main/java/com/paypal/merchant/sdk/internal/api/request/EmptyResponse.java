/*
 * Marks success on any parsed body and failure otherwise, for calls whose reply content is not
 * needed.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class EmptyResponse extends AbstractHereResponse {

    @Override
    public void parseJson(JSONObject json) {
        success = true;
    }

    @Override
    public void setFailure(@SuppressWarnings("unused") HttpResponseData data) {
        success = false;
    }
}
