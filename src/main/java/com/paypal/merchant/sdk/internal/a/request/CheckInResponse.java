/*
 * Records the result of a check-in call. Success sets the flag and logs at error level without
 * reading the reply body, and failure clears the flag.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONObject;

public class CheckInResponse extends BaseEnvelopeResponse {

    public CheckInResponse() {
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        success = true;
        SdkLogger.logError("MerchantSDK CheckInResponse",
                "success received for check in request");
    }

    @Override
    public void setFailure(HttpResponseData responseData) {
        success = false;
    }

}
