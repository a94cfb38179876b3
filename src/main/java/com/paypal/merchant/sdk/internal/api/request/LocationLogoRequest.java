/*
 * Builds a GET request for a location's logo. The location id is placed into the path, and the
 * request has no body.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

public class LocationLogoRequest extends AbstractHereRequest {

    private String locationId;

    public LocationLogoRequest(String locationId) {
        super();
        this.locationId = locationId;
    }

    @Override
    public String getPath() {
        // The id is substituted for %s. A null id appears as the text "null".
        return String.format(ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations/%s/logo",
                locationId);
    }

    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.GET;
    }

    @Override
    public String getBody() {
        return null;
    }
}
