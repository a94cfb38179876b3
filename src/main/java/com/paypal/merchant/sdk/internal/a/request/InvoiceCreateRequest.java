/*
 * JSON request that creates an invoice. The body nests the invoice's own JSON, parsed back into an
 * object, together with an en_US error-language envelope, and getPath points at the CreateInvoice
 * endpoint.
 */
package com.paypal.merchant.sdk.internal.a.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

public class InvoiceCreateRequest extends BaseRequest {

    private InvoiceImpl invoice;

    public InvoiceCreateRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
    }

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("CreateInvoice");
    }

    @Override
    public String getBody() {
        JSONObject requestBody = new JSONObject();
        try {
            // getAsJSON returns text, so it is parsed into a JSONObject to nest it as an object
            // rather than as a string. If that parse fails, the logged exception leaves the body
            // as an empty object.
            requestBody.put("invoice", new JSONObject(invoice.getAsJSON()));

            JSONObject requestEnv = new JSONObject();
            requestEnv.put("errorLanguage", "en_US");
            requestBody.put("requestEnvelope", requestEnv);

        } catch (JSONException ex) {
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString in InvoiceCreateRequest.", ex);
        }

        return requestBody.toString();
    }

}
