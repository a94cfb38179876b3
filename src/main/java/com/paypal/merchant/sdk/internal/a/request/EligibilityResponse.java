/*
 * Reads an eligibility answer. A successful envelope counts as eligible only when its status field
 * is exactly "ELIGIBLE"; a missing status gives false, and a failure resets both success and
 * eligible to false.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;

public class EligibilityResponse extends BaseEnvelopeResponse {

   private  Boolean eligible = false;

    public Boolean isEligible() {
        return eligible;
    }


    @Override
    public void onSuccess(JSONObject responseJSON) {
        eligible = responseJSON.optString("status").equals("ELIGIBLE");
        success = true;
    }

    @Override
    public void setFailure(HttpResponseData errorResponse) {
        success = false;
        eligible = false;
    }
}
