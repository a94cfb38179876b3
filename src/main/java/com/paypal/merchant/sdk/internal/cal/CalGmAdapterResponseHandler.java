/*
 * Tracks whether a CalAddEvent batch succeeded and keeps the sent messages, which the failure
 * callback reads back through getEvents to requeue them on a 401 or 403 status.
 */
package com.paypal.merchant.sdk.internal.cal;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.a.request.BaseEnvelopeResponse;

import java.util.List;

import org.json.JSONObject;

public class CalGmAdapterResponseHandler extends BaseEnvelopeResponse {
	// Messages sent with the request
	private List<CalMessage> events;

	public CalGmAdapterResponseHandler(List<CalMessage> events) {
		this.events = events;
	}

	@Override
	public void onSuccess(JSONObject response) {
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
