/*
 * GET for the tabs of one location; the location id fills the path, and no body is sent.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;

public class LocationTabsRequest extends AbstractHereRequest {

    private String locationId;

    public LocationTabsRequest(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getPath() {
        // For id "L1" the path ends in "/locations/L1/tabs".
        return String.format(
            ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations/%s/tabs",
            locationId);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getBody() {
        return null;
    }
}
