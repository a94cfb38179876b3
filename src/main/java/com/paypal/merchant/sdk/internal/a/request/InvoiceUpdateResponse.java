/*
 * Parses an update-invoice reply into a PaymentResult holding the invoice id, the invoice number
 * and the total. The invoice given to the constructor is only held and returned, never changed.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.PaymentResult;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceUpdateResponse extends BaseEnvelopeResponse {

    private PaymentResult invoiceInfo;
    private InvoiceImpl invoice;

    public InvoiceUpdateResponse(InvoiceImpl invoiceObj) {
        this.invoice = invoiceObj;
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {

        SdkLogger
                .logDebug("Jordan", "onSuccess invoked for invoice update/create");

        try {

            String invoiceID = jsonResponse.getString("invoiceID");
            String invoiceNumber = jsonResponse.getString("invoiceNumber");
            // The total is read as a string and converted below.
            String total = jsonResponse.getString("totalAmount");

            invoiceInfo = new PaymentResult();
            invoiceInfo.setInvoiceId(invoiceID);
            invoiceInfo.setInvoiceNumber(invoiceNumber);

            // Divided by 100 before storing: a totalAmount of "1250" gives a total of 12.5.
            invoiceInfo.setTotal(Double.parseDouble(total) / 100);

            // Reached only when all three keys are present; no invoice URL is set on invoiceInfo.
            success = true;

        } catch (JSONException e) {
            success = false;

            SdkLogger.logErrorWithCause("PPHSDK",
                    "Error while processing invoice JSON response.", e);

        }
    }

    @Override
    public void setFailure(HttpResponseData responseData) {
        SdkLogger
                .logError("Jordan", "****** onFailure invoked for InvoiceUpdateResponse *******");
        success = false;
    }

    /**
     * Returns null until an onSuccess call has read all three keys.
     */
    public PaymentResult getInvoiceInfo() {
        return invoiceInfo;

    }

    public InvoiceImpl getInvoice() {
        return invoice;
    }
}
