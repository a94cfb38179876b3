/*
 * Builds the request that either creates or updates an invoice, choosing by whether the invoice's
 * current id matches the five-group id pattern. getPath, getOperationName and getBody all apply
 * the same test. A matching id gives UpdateInvoice with invoiceID in the body, and anything else
 * gives CreateInvoice without it. The invoice goes under "invoice" with an en_US request envelope.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an request for invoice creation or updating.
 * 
 */
public class SaveInvoiceRequest extends BaseRequest {
    /** Invoice ids are of the format: ABCD-0123-ABC8-AB6D-AA00 */
    private static final Pattern invoiceIdPattern = Pattern.compile("^[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}$");
    private InvoiceImpl invoice;

    public SaveInvoiceRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
    }
    
    @Override
    public String getPath() {
        String url = null;
        // Example: "ABCD-0123-ABC8-AB6D-AA00" updates, while a lowercase id, an id with a missing
        // group or an empty id creates a new invoice.
        if ((null != invoice.getId()) && this.isValidInvoiceId(invoice.getId())) {
            url = ServerConfig.buildEndpointUrl("UpdateInvoice");
        } else {
            // Create an invoice if the ID is not valid.
            url = ServerConfig.buildEndpointUrl("CreateInvoice");
        }
        
        return url;
    }
    
    public String getOperationName() {
        // Create an invoice if the ID is not valid.
        if ((null != invoice.getId()) && this.isValidInvoiceId(invoice.getId())) {
            return "UpdateInvoice";
        } else {
            return "CreateInvoice";
        }

    }
    
    @Override
    public String getBody() {
        JSONObject obj = new JSONObject();
        try {
            // The invoice's JSON is wrapped in a new JSONObject so that it nests as an object
            // under "invoice".
            JSONObject invoiceJson = new JSONObject(invoice.getAsJSON());
            // Only include the ID if it is a valid invoice id.
            if ((null != invoice.getId()) && this.isValidInvoiceId(invoice.getId())) {
                obj.put("invoiceID", invoice.getId());
            }
            obj.put("invoice", invoiceJson);
            obj.put("requestEnvelope", new JSONObject().put("errorLanguage", "en_US"));
        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString of InvoiceUpdateRequest.", ex);
        }
        SdkLogger.logDebug("PPHSDK", "UPDATE INVOICE REQUEST: " + obj.toString());
        return obj.toString();
    }    
    
    private boolean isValidInvoiceId(String id) {
        // The empty check comes first, so an empty id goes to creation without running the regex.
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        
        return invoiceIdPattern.matcher(id).matches();
    }
}
