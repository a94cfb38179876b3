/*
 * Takes the refund id from the "id" field of a refund response. If "id" is missing, success is
 * false and the exception is logged. Unlike the invoice handlers, it records no error object.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class RefundResponseHandler extends AbstractHereResponse {

    private String refundId;

    @Override
    public void parseResponse(JSONObject response) {
        try {
            refundId = response.getString("id");
            response.optString("state");
            success = true;
        } catch (JSONException ex) {
            // refundId keeps its earlier value, which is null on a new handler.
            success = false;
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException while parsing JSON success response from Here RefundRequest", ex);
        }
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        success = false;
    }

    /**
     * @return Identifier for the Refund transaction.
     */
    public String getRefundId() {
        return refundId;
    }
}
