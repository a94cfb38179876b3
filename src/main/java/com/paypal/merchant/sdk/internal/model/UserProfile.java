/*
 * Mutable PayPalUser holding profile fields; the constructor sets email and phone and the rest are
 * set later through setters. The two country queries pass the user's country to SdkCore's config
 * provider but fall back to fixed answers when no country is set: not a non-full-mobile country,
 * and inside a commercial country.
 */
package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.PayPalUser;
import com.paypal.merchant.sdk.internal.SdkCore;

public class UserProfile implements PayPalUser {

    protected String      email;
    protected String      phoneNumber;
    protected CountryCode userCountry;
    protected String      payerId;
    protected String      accountType;
    protected String      locale;
    protected String      firstName;
    protected String      lastName;

    protected boolean verified;

    /**
     * All other fields start null, and verified starts false.
     */
    public UserProfile(String inEmail, String inPhoneNumber) {
        email = inEmail;
        phoneNumber = inPhoneNumber;
    }

    public CountryCode getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(CountryCode countryCode) {
        this.userCountry = countryCode;
    }

    public String getAccountType() {
        return accountType;
    }
    public void setAccountType(String inAccountType) {
        accountType = inAccountType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String inEmail) {
        email = inEmail;
    }

    public String getPayerId() {
        return payerId;
    }

    public void setPayerId(String in) {
        payerId = in;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String inPhoneNumber) {
        phoneNumber = inPhoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Null parts appear as "null": first name "Jo" with no last name gives "Jo null".
     */
    public String getFullName() {
        return(firstName + " " + lastName);
    }

    /**
     * Set the first name and last name of the payer at one go.
     * @param firstName The first name of the payer.
     * @param lastName The last name of the payer.
     */
    public void setFullName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public boolean isNonFullMobileCountry() {
        final CountryCode userCountry = getUserCountry();
        // With no country, the answer is false and the config provider is not consulted.
        if (null == userCountry) {
            return false;
        }
        return SdkCore.getConfigProvider().isNonFullMobileCountry(userCountry);
    }

    @Override
    public boolean isInCommercialCountry() {
        final CountryCode userCountry = getUserCountry();
        // With no country the default is true, the opposite of isNonFullMobileCountry's default.
        if (null == userCountry) {
            return true;
        }
        return SdkCore.getConfigProvider().isCommercialCountry(userCountry);
    }

}
