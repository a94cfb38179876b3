package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

/**
 * HTTP Request to delete corresponding merchant logo.
 *
 */
public class DeleteLogoRequest extends AbstractHereRequest {
    private String locationId;
    
    public DeleteLogoRequest(String locationId) {
		this.locationId = locationId;
	}

	@Override
	public String getPath() {
        // The location ID fills %s, giving locations/L1/logo for L1. The server URL is joined
        // before formatting, so it must not contain a percent sign.
        return String.format(ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations/%s/logo", locationId);
    }
    
    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.DELETE;
    }
    
    /**
     * The request has no body.
     */
    @Override
    public String getBody() {
        return null;
    }
}
