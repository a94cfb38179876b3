/*
 * Parses a token refresh reply into a ConnectionSettings holding the access token, token type and
 * expires_in value, and reports the outcome through the inherited success flag.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.model.ConnectionSettings;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response object for a token refresh request.
 *
 */
public class TokenRefreshResponse extends AbstractHereResponse {
	private ConnectionSettings token = null;
	// All the data will be parsed into token, no additional property

	@Override
	public void parseJson(JSONObject json) {

		// A fresh object is made on each call before parsing, so after a failed parse getToken
		// returns it partly filled, and null if parseJson never ran.
		token = new ConnectionSettings();
  
		try {
			token.setAccessToken(json.getString("access_token"));
			token.setTokenType(json.getString("token_type"));
			token.setExpiresIn(json.getInt("expires_in"));
			this.success = true;

		} catch (JSONException e) {
			this.success = false;
			SdkLogger.logErrorWithCause("PPHSDK", "JSONException in onSuccess of TokenRefershResponse.", e);
		}
	}

	@Override
	public void setFailure(HttpResponseData response) {
		this.success = false;
	}
	
	public ConnectionSettings getToken() {
		return this.token;
	}

}
