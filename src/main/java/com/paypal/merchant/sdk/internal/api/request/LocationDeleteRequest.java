/*
 * DELETE for one location, addressed by id under the locations path, with no body.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;

public class LocationDeleteRequest extends AbstractHereRequest {
    private String locationId;

    public LocationDeleteRequest(String locationId) {
        this.locationId = locationId;
    }

    @Override
    public String getPath() {
        // The server base is joined onto the format string itself, and only the %s is replaced
        // with locationId.
        return String.format(
            ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations/%s",
            locationId);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.DELETE;
    }

    @Override
    public String getBody() {
        return null;
    }
}
