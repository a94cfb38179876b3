/*
 * Builds the JSON body for the SearchInvoices endpoint. It holds the merchant email, the page
 * number and size as strings, an en_US request envelope, and a parameters object that filters by
 * status labels when a status list is given.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl.Status;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a search invoice request.
 * 
 */
public class SearchInvoicesRequest extends BaseRequest {
	private final String merchantEmail;
	private final int page;
	private final int pageSize;
	private List<Status> statuses;

	public SearchInvoicesRequest(String email, int page, int pageSize, List<Status> statuses) {
		this.merchantEmail = email;
		this.page = page;
		this.pageSize = pageSize;
		this.statuses = statuses;
	}
	
	@Override
	public String getPath() {
		return ServerConfig.buildEndpointUrl("SearchInvoices");
	}
	
	@Override
	public String getBody() {
		JSONObject obj = new JSONObject();
		try {
			JSONObject parameters = new JSONObject();

			// A null list leaves parameters empty, while an empty list sends an empty status
			// array; each Status is sent as its label, in list order.
			if(this.statuses != null) {
				JSONArray jsonStatusArray = new JSONArray();
				for(Status status : this.statuses) {
					jsonStatusArray.put(status.getLabel());
				}
				parameters.put("status", jsonStatusArray);
			}
			
			obj.put("merchantEmail", this.merchantEmail);
			// Example: page 2 and pageSize 50 are sent as "2" and "50"; neither value is
			// range-checked here.
			obj.put("page", String.valueOf(this.page));
			obj.put("pageSize", String.valueOf(this.pageSize));

			obj.put("requestEnvelope", new JSONObject().put("errorLanguage", "en_US"));
			obj.put("parameters", parameters);
		} catch (JSONException ex) {
			SdkLogger.logErrorWithCause("PPHSDK", "JSONException in getPayloadAsString of InvoiceSearchRequest.", ex);
		}

		return obj.toString();
	}
}
