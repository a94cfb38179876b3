/*
 * Parses a save-invoice reply and writes the returned id, number and URL both into a new
 * PaymentResult and back onto the invoice given to the constructor.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceSaveResponse extends BaseEnvelopeResponse {

    private PaymentResult invoiceInfo;
    private InvoiceImpl invoice;

    public InvoiceSaveResponse(InvoiceImpl invoiceObj) {
        this.invoice = invoiceObj;
    }

    /**
     * On success the ids are written back to the constructor's invoice. invoiceID becomes
     * invoiceId, invoiceNumber becomes invoiceNumber, and invoiceURL becomes invoiceUrl.
     */
    @Override
    public void onSuccess(JSONObject jsonResponse) {

        try {

            // All three keys are read before anything is changed. A missing key therefore leaves
            // the caller's invoice untouched and keeps invoiceInfo as it was.
            String invoiceID = jsonResponse.getString("invoiceID");
            String invoiceNumber = jsonResponse.getString("invoiceNumber");
            String invoiceURL = jsonResponse.getString("invoiceURL");

            invoiceInfo = new PaymentResult();
            invoiceInfo.setInvoiceId(invoiceID);
            invoiceInfo.setInvoiceUrl(invoiceURL);
            invoiceInfo.setInvoiceNumber(invoiceNumber);

            // This changes the caller's own invoice object, so the new ids are visible wherever
            // that object is held.
            invoice.setInvoiceId(invoiceID);
            invoice.setInvoiceNumber(invoiceNumber);
            invoice.setInvoiceUrl(invoiceURL);
            success = true;

        } catch (JSONException e) {
            success = false;

            SdkLogger.logErrorWithCause("PPHSDK",
                    "Error while processing invoice JSON response.", e);

        }
    }

    @Override
    public void setFailure(HttpResponseData responseData) {
        success = false;
    }

    /**
     * Returns the same invoice object passed in.
     */
    public InvoiceImpl getInvoice() {
        return invoice;

    }

    /**
     * Returns null until an onSuccess call has read all three keys.
     */
    public PaymentResult getInvoiceInfo() {
        return invoiceInfo;
    }
}
