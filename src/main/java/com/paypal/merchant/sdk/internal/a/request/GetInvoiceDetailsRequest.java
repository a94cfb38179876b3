/*
 * Builds the JSON body that fetches one invoice's details by id from the GetInvoiceDetails
 * endpoint, with a request envelope asking for en_US errors and the ReturnAll detail level.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an get invoice details request.
 * 
 */
public class GetInvoiceDetailsRequest extends BaseRequest {
	private final String invoiceId;

	public GetInvoiceDetailsRequest(String invoiceId) {
		this.invoiceId = invoiceId;
	}
	
	@Override
	public String getPath() {
		return ServerConfig.buildEndpointUrl("GetInvoiceDetails");
	}
	
	@Override
	public String getBody() {
		JSONObject obj = new JSONObject();
		try {
			JSONObject requestEnvelope = new JSONObject();
			requestEnvelope.put("errorLanguage", "en_US");
			requestEnvelope.put("detailLevel", "ReturnAll");
			obj.put("requestEnvelope", requestEnvelope);
			
			obj.put("invoiceID", this.invoiceId);
		} catch (JSONException ex) {
			SdkLogger.logErrorWithCause("PPHSDK", "Error while creating JSON.", ex);
			// Unlike the other request builders here, a JSON failure is not swallowed: it is
			// rethrown as an ErrorResponseException with code "01020", so the caller gets no body.
			throw new ErrorResponseException("01020", "Error while creating JSON.", "");
		}
		 return obj.toString();
	}
	
}
