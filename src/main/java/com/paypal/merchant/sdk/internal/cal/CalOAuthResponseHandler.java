package com.paypal.merchant.sdk.internal.cal;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.api.request.AbstractHereResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * Response handler for CAL messages sent with OAuth credentials.
 */
public class CalOAuthResponseHandler extends AbstractHereResponse {	
	// Messages sent with the request
	private List<CalMessage> events;
	
	/**
	 * Holds the sent messages so a failed delivery can requeue them.
	 */
	public CalOAuthResponseHandler(List<CalMessage> events) {
		this.events = events;
	}

	/**
	 * Only this callback sets success to true.
	 */
	@Override
	public void onResponse(JSONObject response) {
		// Success
		this.success = true;
	}

	@Override
	public void setFailure(HttpResponseData responseData) {
		this.success = false;
	}

	public List<CalMessage> getEvents() {
		return events;
	}	
}
