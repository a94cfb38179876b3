/*
 * Supplies an authentication token together with the method it is meant for.
 */
package com.paypal.merchant.sdk.domain.credentials;

public interface Credentials {
    public String getToken();

    public static enum AuthMethod {
        OAUTH, GMADAPTER, BOTH;
    }

    public AuthMethod getAuthMethod();
}
