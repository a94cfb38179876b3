/*
 * JSON request that cancels one invoice. getPath points at the CancelInvoice endpoint, and getBody
 * writes the invoice id with an en_US error-language envelope, an empty subject, and
 * sendCopyToMerchant as the string false.
 */
package com.paypal.merchant.sdk.internal.a.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

public class InvoiceCancelRequest extends BaseRequest {
    private String invoiceId;

    public InvoiceCancelRequest(String invoice_id) {
        this.invoiceId = invoice_id;
    }

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("CancelInvoice");
    }

    @Override
    public String getBody() {
        JSONObject result = new JSONObject();

        // A JSONException is logged, and the partly filled object is still turned into the body.
        try {
            result.put("invoiceID", this.invoiceId);

            JSONObject requestEnvelope = new JSONObject();
            requestEnvelope.put("errorLanguage", "en_US");
            result.put("requestEnvelope", requestEnvelope);

            result.put("subject", "");
            result.put("sendCopyToMerchant", "false");
        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString in InvoiceCancelRequest.", ex);
        }

        return result.toString();
    }
}
