package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

/**
 * Extends the BaseEnvelopeResponse class and carries the transaction number of a 
 * successful response. Any failure will set the success flag to false.
 */
public class TxnNumResponse extends BaseEnvelopeResponse {
	/**
	 * Stays "" after a failure.
	 */
	private String txnNum = "";

	@Override
	public void onSuccess(JSONObject responseJSON) {
		// optString gives "" when "txn_num" is absent, so success can come with an empty number.
		txnNum = responseJSON.optString("txn_num");
		success = true;
	}

	@Override
	public void setFailure(HttpResponseData errorResponse) {
		success = false;
	}

	public String getTxnNum() {
		return txnNum;
	}
	
}
