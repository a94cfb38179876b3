package com.paypal.merchant.sdk.internal.model;

public class AuthRequest {

    private String clientId;

    private String authCode;

    private String nonce;

    /** The redirect url. */
    private String redirectUrl;
    
    /** True if this request is enabled. */
    private boolean enabled;

    private RequestType requestType;

    /** The auth request type. */
    public enum RequestType {
        TYPE_OPENID,
        TYPE_MERCHANT_FULL_PROFILE;

        /**
         * Returns a copy of the constants array, so callers may change it without affecting other
         * callers.
         */
        public static RequestType[] all() {
            return values().clone();
        }

        /**
         * Needs the exact constant name, e.g. "TYPE_OPENID". An unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static RequestType parse(String value) {
            return RequestType.valueOf(RequestType.class, value);
        }

    }

    /**
     * Constructor of AuthRequest
     * 
     * @param clientId
     * @param redirectUrl
     */
    public AuthRequest(String clientId, String redirectUrl) {
        this.clientId = clientId;
        this.redirectUrl = redirectUrl;
    }

    /**
     * Auth code
     * 
     * @param authCode
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Nonce
     * 
     * @param nonce
     */
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    /**
     * @return nonce
     */
    public String getNonce() {
        return nonce;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * Marks this request as enabled when the given value is "true".
     * 
     * @param enabled
     */
    public void setEnabled(String enabled) {
        // Only the exact lowercase "true" enables the request; "TRUE" or "yes" disable it, and a
        // null argument throws NullPointerException.
        this.enabled = enabled.equals("true");
    }
    
    /**
     * If this request is enabled, will be true
     * @return
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public RequestType getRequestType() {
        return requestType;
    }
}
