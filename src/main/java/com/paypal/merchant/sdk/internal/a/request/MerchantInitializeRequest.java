package com.paypal.merchant.sdk.internal.a.request;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API request for Merchant Initialization.
 * 
 */
public class MerchantInitializeRequest extends BaseRequest {

    private final static String TAG = "MerchaintInitalizeRequest";

    // Swiper Status (IN / OUT)
    public enum SwiperStatus {
        SWIPER_IN, SWIPER_OUT;

        /**
         * Returns a copy, so changing the array does not affect the enum or other callers.
         */
        public static SwiperStatus[] copyValues() {
            return SwiperStatus.values().clone();
        }

        /** 
         * @param name
         * @return Enum corresponding to what is contained within the name string
         */
        public static SwiperStatus fromName(String name) {
            // The name must match a constant exactly, including case; otherwise valueOf throws
            // IllegalArgumentException, and a null name throws NullPointerException.
            return Enum.valueOf(SwiperStatus.class, name);
        }
    };

    // Fingerprint sent with the request
    private static String fingerprint = "";

    @Override
    public String getPath() {
        return ServerConfig.buildEndpointUrl("MerchantInitialize");
    }

    @Override
    public String getBody() {
        JSONObject initObj = new JSONObject();

        try {
            // Required swiper status
            JSONObject swpStatus = new JSONObject();
            // The request always reports SWIPER_OUT.
            swpStatus.put("status", SwiperStatus.SWIPER_OUT);
            initObj.put("swiper", swpStatus);
            initObj.put("fingerprint", fingerprint);
        } catch (JSONException e) {
            // On failure the partly filled object is still returned as the body.
            SdkLogger.logErrorWithCause(TAG, "JSONException in getPayloadAsString of MerchantInitializeRequest", e);
        }

        return initObj.toString();
    }
}
