/*
 * Reads an invoice's id, number and total from a details response into a new PaymentResult. A
 * missing id or number sets success to false, records error "01020" and logs the exception.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceDetailsResponseHandler extends AbstractHereResponse {
    private PaymentResult invoice;

    public InvoiceDetailsResponseHandler() {
        super();
    }

    @Override
    public void parseResponse(JSONObject response) {
        // Replaced on every parse, so an earlier result is discarded.
        invoice = new PaymentResult();
        try {
            invoice.setInvoiceId(response.getString("invoiceID"));
            invoice.setInvoiceNumber(response.getString("number"));
            // A missing or non-numeric total becomes 0 instead of failing the parse.
            invoice.setTotal(response.optDouble("total", 0));

            success = true;
        } catch (JSONException ex) {
            success = false;
            addError(new ErrorResponseException("01020",
                    "Error while processing JSON response.", ""));
            SdkLogger.logErrorWithCause("PPHSDK", "Error while processing JSON response.", ex);
        }
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        success = false;
    }

    public PaymentResult getInvoice() {
        return invoice;
    }
}
