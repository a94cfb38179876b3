/*
 * Records whether the location logo request succeeded. The logo object holds only the text
 * "Success" or "Failure", because the response body is never read.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.internal.MerchantLogoImpl;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class LocationLogoResponseHandler extends AbstractHereResponse {
    private MerchantLogo logo;

    @Override
    public void parseResponse(JSONObject jsonObject) {
        this.logo = new MerchantLogoImpl("Success");
        this.success = true;
    }

    @Override
    public void setFailure(HttpResponseData errorResponseData) {
        this.success = false;
        this.logo = new MerchantLogoImpl("Failure");
    }

    /**
     * Null until parseResponse or setFailure has run.
     */
    public MerchantLogo getLogo() {
        return this.logo;
    }
}
