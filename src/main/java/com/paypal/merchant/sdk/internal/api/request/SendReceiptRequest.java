/*
 * Describes a POST that sends a payment receipt to an email address or phone number, built either
 * from a TransactionRecord or from an Invoice. Each constructor sets only one of the two; when a
 * record is present it decides both the path and the invoice ID. The byEmail flag picks which JSON
 * key carries the recipient.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.network.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP Request object for sending receipt via email or SMS 
 * for a given merchant.
 *
 */
public class SendReceiptRequest extends AbstractHereRequest {

    private TransactionRecord transactionRecord;
    private Invoice invoice;
    private String recipient;
    private boolean byEmail;

    public SendReceiptRequest(TransactionRecord transactionRecord, String recipient, boolean byEmail) {
        this.byEmail = byEmail;
        this.transactionRecord = transactionRecord;
        this.recipient = recipient;
    }

    public SendReceiptRequest(Invoice invoice, String recipient, boolean byEmail) {
        this.byEmail = byEmail;
        this.invoice = invoice;
        this.recipient = recipient;
    }


    @Override
    public String getPath() {
        String basePath = ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/payment/";
        if (null != transactionRecord) {
            // The transaction ID is preferred and the handle used as fallback; with ID "T1" the
            // path ends in payment/T1/sendReceipt, while an empty ID and handle, or no record at
            // all, give payment/sendReceipt.
            String txnId = StringUtils.isNotEmpty(transactionRecord.getTransactionId()) ? transactionRecord.getTransactionId() : transactionRecord.getTransactionHandle();
            if (StringUtils.isNotEmpty(txnId)) {
                return String.format(basePath + "%s/sendReceipt", txnId);
            }
        }
        return basePath + "sendReceipt";
    }


    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.POST;
    }


    @Override
    public String getBody() {
        JSONObject requestObj = new JSONObject();
        try {
            // With the invoice constructor a null invoice throws here, since only the record is
            // checked for null.
            String invoiceId = null != transactionRecord ? transactionRecord.getPayPalInvoiceId() : invoice.getId();
            requestObj.put("invoiceId", invoiceId);
            if (byEmail) {
                requestObj.put("email", recipient);
            } else {
                requestObj.put("phoneNumber", recipient);
            }
            return requestObj.toString();
        } catch (JSONException e) {
            SdkLogger.logErrorWithCause("PPHSDK+SendReceiptRequest", "JSONException while constructing request. ", e);
        }
        // null is returned only when building the JSON fails.
        return null;
    }
}
