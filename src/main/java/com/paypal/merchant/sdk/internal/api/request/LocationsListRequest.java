/*
 * GET for all locations of the merchant, with no parameters and no body.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;

public class LocationsListRequest extends AbstractHereRequest {
    @Override
    public String getPath() {
        return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations";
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
