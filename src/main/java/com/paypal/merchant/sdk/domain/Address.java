/*
 * A mutable postal address whose fields are all strings. The Builder sets every field except the
 * id, which only the built Address can take.
 */
package com.paypal.merchant.sdk.domain;

/**
 * A postal address. Instances come from an Address.Builder.
 */
public interface Address {

    String getId();

    void setId(String id);

    String getLine1();

    void setLine1(String line1);

    String getLine2();

    void setLine2(String line2);

    String getCity();

    void setCity(String city);

    String getState();

    void setState(String state);

    String getCountryCode();

    void setCountryCode(String countryCode);

    String getPostalCode();

    void setPostalCode(String postalCode);

    String getPhoneNumber();

    void setPhoneNumber(String phoneNumber);

    /**
     * Each setter returns the builder so calls can be chained, and build() produces the Address.
     */
    interface Builder {

        Address build();

        Builder setLine1(String line1);

        Builder setLine2(String line2);

        Builder setCity(String city);

        Builder setState(String state);

        Builder setCountryCode(String countryCode);

        Builder setPostalCode(String postalCode);

        Builder setPhoneNumber(String phoneNumber);
    }
}
