/*
 * Builds the JSON body for a merchant check-in from the latitude, longitude and status given at
 * construction, sent to the endpoint URL that ServerConfig builds for MerchantCheckin.
 */
package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API request for Merchant Check-In.
 * 
 */
public class MerchantCheckinRequest extends BaseRequest {

    private final static String TAG = "MerchantCheckinRequest";

    private double latitude;
    private double longitude;
    private String status;

    public enum SwiperStatus {
        SWIPER_IN, SWIPER_OUT;

        public static SwiperStatus[] copyValues() {
            return SwiperStatus.values().clone();
        }

        public static SwiperStatus fromName(String name) {
            // Enum.valueOf matches the exact constant name, so "swiper_in" throws
            // IllegalArgumentException and null throws NullPointerException.
            return Enum.valueOf(SwiperStatus.class, name);
        }
    };

    private static String fingerprint = "";

    public MerchantCheckinRequest(double latitude, double longitude, String status) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.status = status;
    }

    @Override
    public String getPath() {

        return ServerConfig.buildEndpointUrl("MerchantCheckin");
    }

    @Override
    public String getBody() {
        JSONObject checkinObj = new JSONObject();

        try {
            // location
            JSONObject location = new JSONObject();
            // JSONObject.put rejects NaN and infinite doubles with JSONException; the catch below
            // logs it, so a NaN latitude yields a body of {} because neither location nor status
            // had been added yet.
            location.put("latitude", latitude);
            location.put("longitude", longitude);

            checkinObj.put("location", location);
            // In org.json a null value removes the key, so a null status leaves a body with only
            // location.
            checkinObj.put("status", status);

        }
        catch (JSONException e) {
            SdkLogger.logErrorWithCause(TAG, "JSONException in getPayloadAsString of MerchantCheckinRequest.", e);
        }

        SdkLogger.logDebug("PayPalHereSDK", "Payload ready for merchant check in request");
        return checkinObj.toString();
    }
}
