package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.internal.model.CountryCode;

/**
 * Represents a PayPal user and exposes the fields that a particular
 * PayPal user might have.
 */
public interface PayPalUser {

     /**
      * CountryCode comes from the internal model package.
      */
     void setUserCountry(CountryCode userCountry);
     CountryCode getUserCountry();
     String getAccountType();
     void setAccountType(String newAccountType);
     void setEmail(String value);
    /**
     * Sets the payer Id of the user.
     */
    void setPayerId(String newValue);

     String getEmail();
     String getPayerId();

     void setPhoneNumber(String newValue);

     String getPhoneNumber();

     void setFirstName(String value);
     void setLastName(String value);
     String getFirstName();
     String getLastName();

     String getFullName();

     void setFullName(String firstName, String lastName);

     /**
      * Two separate country checks; neither is shown to imply the other.
      */
     boolean isNonFullMobileCountry();
     boolean isInCommercialCountry();

}
