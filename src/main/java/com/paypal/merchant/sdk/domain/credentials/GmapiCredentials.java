/*
 * Holds a single token and always reports AuthMethod.GMADAPTER; both values are fixed at
 * construction, since no setters exist.
 */
package com.paypal.merchant.sdk.domain.credentials;

public class GmapiCredentials implements Credentials {
    private String mToken;
    private AuthMethod mAuthMethod;

    public GmapiCredentials(String gmapiToken) {
        mToken = gmapiToken;
        mAuthMethod = AuthMethod.GMADAPTER;
    }

    @Override
    public String getToken() {
        return mToken;
    }

    @Override
    public AuthMethod getAuthMethod() {
        return mAuthMethod;
    }
}
