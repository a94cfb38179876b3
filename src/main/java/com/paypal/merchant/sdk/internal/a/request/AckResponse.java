/*
 * Records the result of an acknowledgement call. A successful reply is not read and leaves the
 * success flag unchanged, while a failure clears it.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class AckResponse extends BaseEnvelopeResponse {

    public AckResponse() {
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
    }

    @Override
    public void setFailure(HttpResponseData responseData) {
        success = false;
    }
}
