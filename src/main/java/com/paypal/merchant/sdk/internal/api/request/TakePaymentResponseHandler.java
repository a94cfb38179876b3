/*
 * Copies the transaction number, handle, auth code and response code from a take-payment response.
 * All four are read with optString, so missing fields do not fail the parse, and success is always
 * true once a response is parsed.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class TakePaymentResponseHandler extends AbstractHereResponse {

    private String transactionNumber;
    private String transactionHandle;
    private String authCode;
    private String responseCode;

    @Override
    public void parseResponse(JSONObject jsonObject) {
        SdkLogger.logDebug("PayPalHereSDK", "take payment succeeded! response = " + jsonObject);

        // optString returns an empty string for an absent key, so these getters give "" instead of
        // null after a parse.
        transactionNumber = jsonObject.optString("transactionNumber");
        transactionHandle = jsonObject.optString("transactionHandle");
        authCode = jsonObject.optString("authCode");
        responseCode = jsonObject.optString("responseCode");

        success = true;
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        success = false;
    }

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public String getTransactionHandle() {
        return transactionHandle;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
