package com.paypal.merchant.sdk.internal.model;

public class AuthRequest {

    private String payerId;

    private String familyName;

    private String givenName;

    /** The email address. */
    private String email;
    
    /** True if this request is enabled. */
    private boolean enabled;

    private RequestType requestType;

    /** The user info request type. */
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
     * @param payerId
     * @param email
     */
    public AuthRequest(String payerId, String email) {
        this.payerId = payerId;
        this.email = email;
    }

    /**
     * Family name
     * 
     * @param familyName
     */
    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    /**
     * Given name
     * 
     * @param givenName
     */
    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    /**
     * @return givenName
     */
    public String getGivenName() {
        return givenName;
    }

    public String getEmail() {
        return email;
    }

    public String getPayerId() {
        return payerId;
    }

    public String getFamilyName() {
        return familyName;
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
