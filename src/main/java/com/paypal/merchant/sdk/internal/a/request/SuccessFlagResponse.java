package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

/**
 * Extends the BaseEnvelopeResponse class and is for the simplest type of response, the 
 * success flag. A successful response sets the success flag to true. 
 * Any failure will set the success flag to false.
 */
public class SuccessFlagResponse extends BaseEnvelopeResponse {

	/**
	 * The body is ignored; success reflects only the envelope ack.
	 */
	@Override
	public void onSuccess(JSONObject responseJSON) {
		success = true;
	}

	/**
	 * Also called for SuccessWithWarning after the warnings are recorded.
	 */
	@Override
	public void setFailure(HttpResponseData errorResponse) {
		success = false;
	}
	
}
