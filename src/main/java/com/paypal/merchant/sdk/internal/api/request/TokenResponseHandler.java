/*
 * Reads access token, refresh token, token type and expiry from a token response into a
 * ConnectionSettings object. All four fields are required. If one is missing, success is false and
 * the exception is logged.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.ConnectionSettings;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponseHandler extends AbstractHereResponse {
    private ConnectionSettings token = null;

    @Override
    public void parseResponse(JSONObject response) {
        // Created before the fields are read, so after a failed parse getToken returns a partly
        // filled object, not null. Check success before using it.
        token = new ConnectionSettings();

        try {
            token.setAccessToken(response.getString("access_token"));
            token.setRefreshToken(response.getString("refresh_token"));
            token.setTokenType(response.getString("token_type"));
            token.setExpiresIn(response.getInt("expires_in"));

            success = true;
        } catch (JSONException ex) {
            success = false;
            SdkLogger.logErrorWithCause("PPHSDK", "JSONException in onSuccess of TokenResponse.", ex);
        }
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        success = false;
    }

    public ConnectionSettings getToken() {
        return token;
    }
}
