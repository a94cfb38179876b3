/*
 * Builds the JSON body that asks the DeleteInvoice endpoint to delete one invoice, identified by
 * the id of the InvoiceImpl given to the constructor, with an en_US error-language request
 * envelope.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an request for invoice deletion.
 * 
 */
public class DeleteInvoiceRequest extends BaseRequest {
	private InvoiceImpl invoice;

	public DeleteInvoiceRequest(InvoiceImpl invoice) {
		this.invoice = invoice;
	}
	
	@Override
	public String getPath() {
		return ServerConfig.buildEndpointUrl("DeleteInvoice");
	}

	@Override
	public String getBody() {
		JSONObject obj = new JSONObject();
		try {
			// The id is read when the body is built, not at construction, so a change to the
			// invoice's id in between is what gets sent.
			obj.put("invoiceID", invoice.getId());

			JSONObject requestEnvelope = new JSONObject();
			requestEnvelope.put("errorLanguage", "en_US");
			obj.put("requestEnvelope", requestEnvelope);

		} catch (JSONException ex) {
			SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString in InvoiceDeleteRequest.", ex);
		}
		return obj.toString();
	}
}
