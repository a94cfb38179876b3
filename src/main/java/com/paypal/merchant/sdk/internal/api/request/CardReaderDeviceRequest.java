package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

/**
 * Fetches a card reader device record. Manufacturer, model and country are fixed; only the
 * environment comes from SdkCore.
 */
public class CardReaderDeviceRequest extends AbstractHereRequest {
    /**
     * Device Model.
     */
    private static final String deviceModel = "M000";
    /**
     * Device Manufacturer.
     */
    private static final String manufacturer = "miura";
    /**
     * Device Country Code.
     */
    private static final String countryCode = "GB";

    /**
     * This is read once when the request is constructed, so later environment changes do not alter
     * this request's URL.
     */
    private final String environment = SdkCore.getEnvironment();

    /**
     * GET request for a card reader device, with the country and environment passed as query
     * parameters.
     */
    public CardReaderDeviceRequest() {
    }

    @Override
    public String getPath() {
        String apiUrl = String.format(
            "/webapps/hereapi/merchant/v1/cardReaderDevice/%s/%s?country=%s&environment=%s",
            manufacturer, deviceModel, countryCode, environment);
        return ServerConfig.getSelectedServerUrl() + apiUrl;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getBody() {
        //We don't need a body for this request, we set the "country" and "environment" values in the
        // query parameters
        return null;
    }
}
