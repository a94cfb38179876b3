/*
 * Envelope response whose failure handler only clears the success flag and whose success handler
 * ignores the reply body.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class DeviceAuthRequestHandler extends BaseEnvelopeResponse {
    @Override
    public void setFailure(HttpResponseData httpResponse) {
        this.success = false;
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
    }
}
