/*
 * Records only whether the logo call worked: logo holds a MerchantLogoImpl built with "Success" or
 * "Failure", and the body contents are ignored.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.internal.MerchantLogoImpl;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class LogoResponse extends AbstractHereResponse {
    private MerchantLogo logo;

    public LogoResponse() {}

    @Override
    public void parseJson(JSONObject json) {
        logo = new MerchantLogoImpl("Success");
        success = true;
    }

    @Override
    public void setFailure(HttpResponseData data) {
        // The failure branch sets a logo object as well, so after either outcome getLogo returns a
        // non-null value.
        logo = new MerchantLogoImpl("Failure");
        success = false;
    }

    public MerchantLogo getLogo() {
        return logo;
    }
}
