package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

/**
 * HTTP Request to delete corresponding merchant logo.
 *
 */
public class DeleteLogoRequest extends AbstractHereRequest {
    private String merchantId;
    
    public DeleteLogoRequest(String merchantId) {
		this.merchantId = merchantId;
	}

	@Override
	public String getPath() {
        // The merchant ID fills %s, giving locations/M1/logo for M1. The server URL is joined
        // before formatting, so it must not contain a percent sign.
        return String.format(ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/locations/%s/logo", merchantId);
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
