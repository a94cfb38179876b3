/*
 * Builds the form-encoded POST that trades a refresh token for a new token at the token service.
 * It authenticates with Basic client credentials instead of the Bearer header used by
 * AbstractHereRequest. The credentials are encoded once in the constructor.
 */
package com.paypal.merchant.sdk.internal.api.request;

import android.util.Base64;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

import java.util.HashMap;
import java.util.Map;

public class TokenRefreshRequest implements ServiceRequest {
	
	private String clientId;
	private String clientSecret;
	private String refreshToken;
    private byte[] basicAuth;

	public TokenRefreshRequest(String clientId, String clientSecret, String refreshToken) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
        // Client id "abc" and secret "xyz" are joined as "abc:xyz" and then Base64-encoded.
        // NO_WRAP keeps the value on one line, as a header requires.
        this.basicAuth = Base64.encode(
            (clientId + ":" + this.clientSecret).getBytes()
            , Base64.NO_WRAP);
	}
	
	@Override
	public String getPath() {
        return ServerConfig.getSelectedServerUrl() + "/webapps/auth/protocol/openidconnect/v1/tokenservice";
	}

	@Override
	public HttpMethod getMethod() {
		return HttpMethod.POST;
	}

	@Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization","Basic " + new String(basicAuth));
        headers.put("Content-type","application/x-www-form-urlencoded; charset=UTF-8");
        return headers;
	}

	@Override
	public String getBody() {
		// The refresh token is inserted into the form body as given.
		return String.format("grant_type=refresh_token&refresh_token=%s", refreshToken);
	}

	@Override
	public int getTimeout() {
		return 10000;
	}

	@Override
	public int getRetries() {
		// A refresh is never retried, unlike the single retry in AbstractHereRequest.
		return 0;
	}
}
