/*
 * Turns the merchant status reply into a MerchantStatus. The status name is always read. Payment
 * types and the optional card limits are read only when the name equals Ready, ignoring case. Any
 * other status, for example "Pending", still counts as success with just the name set. A
 * JSONException sets the success flag to false, and getStatus then returns the partly filled
 * object.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.model.MerchantStatus;
import com.paypal.merchant.sdk.internal.model.MerchantStatus.EligibilityStatus;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse response for merchant status
 */
public class MerchantStatusResponse extends AbstractHereResponse {
    private MerchantStatus status;

    public MerchantStatusResponse() {
    }

    @Override
    public void parseJson(JSONObject jsonResponse) {
        try {
            // A new object is created on every parse, so values from an earlier call never carry
            // over.
            status = new MerchantStatus();
            // getString makes status mandatory. Without it, the catch sets isSuccess false and
            // status stays an empty MerchantStatus.
            status.setName(jsonResponse.getString("status"));
            if (status.getName().equalsIgnoreCase(EligibilityStatus.Ready.name())) {
                List<String> paymentTypes = new ArrayList<String>();
                // Once the status is Ready, paymentTypes is required: if it is missing,
                // getJSONArray throws, and the status keeps its name with no types.
                JSONArray jsonMerchantPaymentTypes = jsonResponse.getJSONArray("paymentTypes");
                // The bound length() - 1 with <= visits the same indexes as < length(). An empty
                // array gives an empty list.
                for (int i = 0; i <= jsonMerchantPaymentTypes.length() - 1; i++) {
                    paymentTypes.add(jsonMerchantPaymentTypes.getString(i));
                }
                status.setPaymentTypes(paymentTypes);

                // cardSettings is optional. Without it, the three amounts stay unset but the parse
                // still succeeds.
                JSONObject cardSettings = jsonResponse.optJSONObject("cardSettings");

                if (cardSettings != null) {
                    // optString also turns numbers into text, so "minimum": 1 becomes "1" and then
                    // BigDecimal 1.
                    String minAmount = cardSettings.optString("minimum");
                    String maxAmount = cardSettings.optString("maximum");
                    String cardSignedThresholdPrice = cardSettings.optString("signatureRequiredAbove");

                    // optString returns "" for a missing key
                    if (minAmount != null && minAmount.length() > 0) {
                        status.setMinAmount(new BigDecimal(minAmount));
                    }

                    if (maxAmount != null && maxAmount.length() > 0) {
                        status.setMaxAmount(new BigDecimal(maxAmount));
                    }

                    if (cardSignedThresholdPrice != null && cardSignedThresholdPrice.length() > 0) {
                        status.setSignatureRequiredAbove(new BigDecimal(cardSignedThresholdPrice));
                    }
                }
            }

            // Reached only when every required key was present.
            success = true;

        } catch (JSONException e) {
            SdkLogger.logErrorWithCause(
                "PPHSDK",
                "Encountered exception while parsing merchant status JSON response.",
                e
            );
            success = false;
        }
    }

    @Override
    public void setFailure(HttpResponseData data) {
        success = false;
    }

    public MerchantStatus getStatus() {
        return status;
    }
}
