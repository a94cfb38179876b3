/*
 * Wraps an entire successful JSON body in an EmvKeyTransport. A failure only clears the success
 * flag, so getInfo keeps returning null unless an earlier parse stored a value.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.model.EmvKeyTransport;

import org.json.JSONObject;

/**
 * Parses the device information response.
 */
public class DeviceInfoResponse extends AbstractHereResponse {

    private EmvKeyTransport info;

    public DeviceInfoResponse() {
    }

    @Override
    public void parseJson(JSONObject json) {
        info = new EmvKeyTransport(json);
        success = true;
    }

    @Override
    public void setFailure(HttpResponseData data) {
        success = false;
    }

    /**
     * Returns the parsed device info.
     */
    public EmvKeyTransport getInfo() {
        return info;
    }

}
