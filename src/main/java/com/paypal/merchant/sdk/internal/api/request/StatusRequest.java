/*
 * Builds a GET request for the merchant status endpoint on the selected server. It has no body,
 * and the constructor sets nothing.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

public class StatusRequest extends AbstractHereRequest {

    public StatusRequest() {
        super();
    }

    @Override
    public String getPath() {
        return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/status";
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
