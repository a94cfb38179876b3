/*
 * A single-method callback whose method takes no arguments.
 */
package com.paypal.merchant.sdk;

/**
 * Registered through PayPalHereSDK.registerAuthenticationListener; told when the server
 * refuses the token.
 */
public interface AuthenticationListener {

    public void onInvalidToken();
}
