/*
 * Builds the JSON body that asks the SendInvoice endpoint to send one invoice by id, with a
 * request envelope asking for en_US errors and the ReturnAll detail level.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an request for invoice sending.
 * 
 */
public class SendInvoiceRequest extends BaseRequest {
    private String invoiceId;

    public SendInvoiceRequest(String invoiceId) {
        this.invoiceId = invoiceId;
    }
    
    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("SendInvoice");
    }
    
    @Override
    public String getBody() {
        JSONObject obj = new JSONObject();
        try {
            // The id is sent as given; a null id leaves invoiceID out, since org.json's put
            // removes a key whose value is null.
            obj.put("invoiceID", invoiceId);
            
            JSONObject requestEnvelope = new JSONObject();
            requestEnvelope.put("errorLanguage", "en_US");            
            requestEnvelope.put("detailLevel", "ReturnAll");
            obj.put("requestEnvelope", requestEnvelope);


        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString of InvoiceSendRequest.", ex);
        }

        return obj.toString();
    }
}
