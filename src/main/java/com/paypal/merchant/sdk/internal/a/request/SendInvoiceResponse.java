/*
 * Turns the JSON result of a sent invoice into a PaymentResult holding its id and URL, and records
 * in the inherited success flag whether that worked. The network layer calls onSuccess with the
 * parsed body, or setFailure on an HTTP failure. Afterwards getInvoice and getTxnNum read the
 * outcome.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response for SendInvoiceRequest
 * 
 */
public class SendInvoiceResponse extends BaseEnvelopeResponse {

    private PaymentResult invoice; // the sent invoice's id and URL

    @Override
    public void onSuccess(JSONObject result) {
        try {
            // Created before parsing, so after a failure getInvoice returns an empty or partly
            // filled result rather than null.
            invoice = new PaymentResult();

            // getString throws JSONException when a key is missing, so a body lacking either key
            // leaves success false.
            invoice.setInvoiceId(result.getString("invoiceID"));
            invoice.setInvoiceUrl(result.getString("invoiceURL"));
            success = true;

        }
        catch (JSONException e) {
            success = false;
            SdkLogger.logErrorWithCause("PPHSDK", "Error while processing invoice JSON response.", e);
        }

    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        success = false;
    }

    /**
     * Returns the success flag.
     */
    public Boolean getTxnNum() {
        return success;
    }

    public PaymentResult getInvoice() {
        return invoice;
    }

}
