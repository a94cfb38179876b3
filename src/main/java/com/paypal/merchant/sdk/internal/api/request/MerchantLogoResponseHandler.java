/*
 * Records the outcome of a merchant logo request. It stores a logo built from "Success" or
 * "Failure" and ignores the response body.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.internal.MerchantLogoImpl;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class MerchantLogoResponseHandler extends AbstractHereResponse {
    private MerchantLogo logo;

    @Override
    public void parseResponse(JSONObject jsonObject) {
        logo = new MerchantLogoImpl("Success");
        success = true;
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        logo = new MerchantLogoImpl("Failure");
        success = false;
    }

    public MerchantLogo getLogo() {
        // Null before either callback runs.
        return logo;
    }
}
