/*
 * Turns the merchant initialize JSON reply into user details, the first phone, card-issuer
 * availability, product settings and preferences, all read back through getters. onSuccess
 * rebuilds both maps on each call and sets success only if every required key (userDetails with
 * email, businessName and phones, and productSettings) is present; a JSONException marks the
 * response failed but keeps whatever was read before it. Until onSuccess runs the strings are
 * empty, both card flags are true and the maps are null.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response class for Merchant Initialize
 * 
 */
public class MerchantInitializeResponse extends BaseEnvelopeResponse {
    // User information
    private String email = "";
    private String businessName = "";
    private String phoneNumber = "";
    private String countryCode = "";
    private String phoneType = "";
    private String payerId = "";
    private String payerCountry = "";
    /**
     * Only flipped to false, by a matching name in unavailableFeatures; nothing sets it back to
     * true.
     */
    private boolean amexAvailable = true;
    private boolean discoverAvailable = true;

    private HashMap<String, String> productSettings;
    private HashMap<String, String> preferences;

    public String getEmail() {
        return email;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getFullPhone() {
        // Plain concatenation with no separators: country code 44, number 123 and type W give
        // "44123W".
        return countryCode + phoneNumber + phoneType;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public String getPayerId() {
        return payerId;
    }

    public String getPayerCountry() {
        return payerCountry;

    }

    public String getCurrencyCode() {
        // Null before onSuccess runs and when productSettings had no CurrencyCode entry.
        String curCode = null;

        if (productSettings != null) {
            curCode = productSettings.get("CurrencyCode");
        }

        return curCode;
    }

    public boolean isAmexAvailable() {
        return amexAvailable;
    }

    public boolean isDiscoverAvailable() {
        return discoverAvailable;
    }

    /** 
     * @return List of preferences set during the initialize request
     */
    public HashMap<String, String> getPreferences() {
        return preferences;
    }

    @Override
    public void onSuccess(JSONObject result) {
        // Fresh maps on each call, so a repeated onSuccess drops entries from the previous reply.
        productSettings = new HashMap<String, String>();
        preferences = new HashMap<String, String>();

        try {

            SdkLogger.logDebug("MerchantInitializeResponse", result.toString(3));
            // Optional array, read first, so the card flags are updated even when a later required
            // key is missing.
            JSONArray unavailableFeatures = result.optJSONArray("unavailableFeatures");
            if (unavailableFeatures != null) {
                String currentCardIssuerCodeName = "";
                for (int i = 0; i < unavailableFeatures.length(); i++) {

                    currentCardIssuerCodeName = unavailableFeatures.getString(i);
                    // Compared ignoring case against the issuer code names; entries matching
                    // neither are ignored.
                    if (currentCardIssuerCodeName.equalsIgnoreCase(CardIssuer.AMEX.getCodeName())) {
                        amexAvailable = false;
                    }
                    if (currentCardIssuerCodeName.equalsIgnoreCase(CardIssuer.DISCOVER.getCodeName())) {
                        discoverAvailable = false;
                    }

                }
            }
            JSONObject userDetailObj = result.getJSONObject("userDetails");

            if (userDetailObj != null) {
                email = userDetailObj.getString("email");
                businessName = userDetailObj.getString("businessName");
                payerId = userDetailObj.optString("payerId");
                payerCountry = userDetailObj.optString("payerCountry");

                // only the first phone is used
                JSONArray phonesArray = userDetailObj.getJSONArray("phones");
                if (phonesArray != null && phonesArray.length() >= 1) {
                    JSONObject phoneObj = (JSONObject) phonesArray.get(0);
                    phoneNumber = phoneObj.getString("phoneNumber");
                    countryCode = phoneObj.getString("countryCode");
                    phoneType = phoneObj.getString("phoneType");
                }
            }

            // Required. Each n/v pair goes into productSettings, and a repeated key keeps its
            // last value.
            JSONArray productArray = result.getJSONArray("productSettings");
            if (productArray != null) {
                int arrayLen = productArray.length();
                for (int i = 0; i < arrayLen; i++) {
                    // Each element must be an object with string n and v; a missing key throws
                    // JSONException, while a non-object element fails the cast with
                    // ClassCastException, which the catch does not handle.
                    JSONObject productObj = (JSONObject) productArray.get(i);
                    String key = productObj.getString("n");
                    String value = productObj.getString("v");

                    SdkLogger.logDebug("MerchantInitializeResponse", "Found productSettings key/value: " + key + "/"
                            + value);

                    productSettings.put(key, value);
                }
            }

            JSONArray preferencesArray = result.optJSONArray("preferences");
            if (preferencesArray != null) {
                int arrayLen = preferencesArray.length();
                for (int i = 0; i < arrayLen; i++) {
                    JSONObject prefObj = (JSONObject) preferencesArray.get(i);
                    // A missing name or value is read as an empty string by optString and the pair
                    // is still stored.
                    String key = prefObj.optString("name");
                    String value = prefObj.optString("value");

                    if (value != null && key != null) {
                        SdkLogger.logDebug("MerchantInitializeResponse", "Found preference key/value: " + key + "/"
                                + value);

                        preferences.put(key, value);
                    }
                }
            }

            // Set only after all three arrays were read.
            success = true;

        }
        catch (JSONException e) {
            // Earlier fields and flags keep what was read before the failing key.
            success = false;
            SdkLogger.logErrorWithCause("MerchantInitializeResponse", "JSONException in onSuccess of MerchantInitializeResponse.", e);
        }

    }

    @Override
    public void setFailure(HttpResponseData httpResponse) {
        success = false;

    }
}
