/*
 * Maps the user info reply into an AuthRequest of type TYPE_OPENID. It takes the user id, email,
 * given name and family name from the reply. Every successful body counts as success.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.model.AuthRequest;
import com.paypal.merchant.sdk.internal.model.AuthRequest.RequestType;

import org.json.JSONObject;

/**
 * Parse response for user info
 */
public class UserInfoResponse extends AbstractHereResponse {
    private AuthRequest userInfo;

    public UserInfoResponse() {
    }

    @Override
    public void parseJson(JSONObject jsonResponse) {
        // optString never fails here: a missing key gives an empty string, so a body of {} still
        // yields an AuthRequest with empty fields.
        String familyName = jsonResponse.optString("family_name") ;
        String userPayerId = jsonResponse.optString("user_id") ;
        String givenName = jsonResponse.optString("given_name");
        String email = jsonResponse.optString("email");
        // The verified value is read but not stored anywhere.
        jsonResponse.optString("verified");

        // Missing values become empty strings.
        userInfo = new AuthRequest(userPayerId, email);
        userInfo.setGivenName(givenName);
        userInfo.setFamilyName(familyName);
        userInfo.setRequestType(RequestType.TYPE_OPENID);

        success = true;
    }

    @Override
    public void setFailure(HttpResponseData data) {
        success = false;
    }

    public AuthRequest getUserInfo() {
        return userInfo;
    }
}
