/*
 * Reads the check-in id from a successful JSON reply and records whether the call succeeded; a
 * failed HTTP reply only clears the success flag. A reply without a string checkinId is logged and
 * leaves checkinId null, yet the response still counts as a success.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response class for Customer Check-In
 * 
 */
public class CustomerCheckinResponse extends BaseEnvelopeResponse {
    // Identifier for the customer checked in
    private String checkinId;

    @Override
    public void onSuccess(JSONObject result) {
        try {
            checkinId = result.getString("checkinId");
        }
        catch (JSONException e) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in onSuccess of CustomerCheckinResponse.", e);
        }
        success = true;
        SdkLogger.logError("PayPalHereSDK CustomerCheckinResponse", "success received for CustomerCheckinResponse"
                + result);
    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        success = false;
    }

}
