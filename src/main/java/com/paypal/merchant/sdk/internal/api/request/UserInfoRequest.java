/*
 * Describes a bodiless GET of the OpenID Connect user info endpoint on the selected server, with
 * the schema query parameter fixed to openid.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServiceRequest.HttpMethod;
import com.paypal.merchant.sdk.internal.network.ServerConfig;

/**
 * Request for the OpenID Connect user info of the signed-in user.
 * 
 */
public class UserInfoRequest extends AbstractHereRequest{

	@Override
	public String getPath() {
		return ServerConfig.getSelectedServerUrl() + "/webapps/auth/protocol/openidconnect/v1/userinfo" + "?schema=openid";
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	@Override
	public String getBody() {
		return null;
	}
}
