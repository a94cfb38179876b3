/*
 * Parses a create-invoice reply into a PaymentResult holding the invoice id, URL and number. The
 * success flag is set only when all three fields are read.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateInvoiceResponse extends BaseEnvelopeResponse {

    private PaymentResult invoice;

    public CreateInvoiceResponse() {
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        try {
            this.invoice = new PaymentResult();
            // getString throws if a key is missing. In that case success becomes false and invoice
            // keeps the partly filled object, which is not null.
            this.invoice.setInvoiceId(jsonResponse.getString("invoiceID"));
            this.invoice.setInvoiceUrl(jsonResponse.getString("invoiceURL"));
            this.invoice.setInvoiceNumber(jsonResponse.getString("invoiceNumber"));
            this.success = true;
        } catch (JSONException e) {
            this.success = false;
            SdkLogger.logErrorWithCause("PPHSDK",
                    "Error while processing invoice JSON response.", e);
        }
    }

    @Override
    public void setFailure(HttpResponseData responseData) {
        success = false;
    }

    /**
     * Despite its name, this returns the success flag.
     */
    public Boolean getTxnNum() {
        return success;
    }

    public PaymentResult getInvoice() {
        return invoice;
    }
}
