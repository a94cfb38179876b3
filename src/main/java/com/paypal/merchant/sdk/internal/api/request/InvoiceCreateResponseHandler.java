/*
 * Reads the identifier and number the server assigned to a newly created invoice. It stores them
 * in a PaymentResult and also writes them onto the invoice passed to the constructor. A missing
 * field sets success to false and records error "01020".
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCreateResponseHandler extends AbstractHereResponse {
    private PaymentResult createdInvoice;
    private InvoiceImpl invoice;

    public InvoiceCreateResponseHandler(InvoiceImpl invoice) {
        super();
        this.invoice = invoice;
    }

    @Override
    public void parseResponse(JSONObject response) {
        // A new result is made on every call, so getCreatedInvoice stays null only until the first
        // parse, even if that parse fails.
        createdInvoice = new PaymentResult();
        try {
            createdInvoice.setInvoiceId(response.getString("invoiceID"));
            createdInvoice.setInvoiceNumber(response.getString("number"));
            // Runs only after both fields have been read. If "number" is absent, the result holds
            // the id but the invoice is left unchanged.
            invoice.setInvoiceId(createdInvoice.getInvoiceId());
            invoice.setInvoiceNumber(createdInvoice.getInvoiceNumber());

            this.success = true;
        } catch (JSONException ex) {
            addError(new ErrorResponseException("01020",
                    "Error while processing JSON response.", ""));
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in onSuccess of HereInvoiceCreateResponse.", ex);
            this.success = false;
        }
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        this.success = false;
    }

    public PaymentResult getCreatedInvoice() {
        return this.createdInvoice;
    }
}
