package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries the transaction number, handle, response code and auth code of a
 * successful transaction response.
 */
public class TransactionResponse extends BaseEnvelopeResponse {
	/**
	 * All fields start as "", so getters return "" until a response is parsed.
	 */
	private String txnNum = "";
	private String txnHandle = "";
	private String responseCode="";
	private String authCode="";

	@Override
	public void onSuccess(JSONObject responseJSON) {

        // All of the fields are left blank if the responseCode field is not present.
        try {

            responseCode = responseJSON.getString("responseCode");
            // These three fall back to "" when absent, so success can be true with an empty handle
            // or auth code.
            txnHandle = responseJSON.optString("txnHandle");
            txnNum = responseJSON.optString("txn_num");
            authCode = responseJSON.optString("authCode");
            success = true;
                
        } catch (JSONException ex) {

            // We need to flag failure if we get this error. All of the fields will be blank.
            success = false;
            // Here a malformed success body becomes a failure with error 01020, unlike the other
            // responses.
            this.addError(new ErrorResponseException("01020", "Error parsing JSON success response from Figserv MTP", null));
            SdkLogger.logErrorWithCause("PPHSDK", "Error parsing JSON success response from Figserv MTP", ex);
        }
	}

	@Override
	public void setFailure(HttpResponseData errorResponse) {
		success = false;
	}

	public String getTxnNum() {
		return txnNum;
	}
	public String getTxnHandle() {
		return txnHandle;
	}
	public String getResponseCode() {
		return responseCode;
	}
	public String getAuthCode() {
		return authCode;
	}
}
