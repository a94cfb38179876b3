/*
 * Describes a buyer's contact details: billing address, email, phone, first and last name,
 * business name and shipping. A nested Builder gathers the same fields through setters that each
 * return the Builder, so the calls chain before build() yields the BuyerInfo.
 */
package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Shipping;

public interface BuyerInfo {

    Address getBillingAddress();

    void setBillingAddress(Address billingAddress);

    String getEmail();

    void setEmail(String email);

    String getPhone();

    void setPhone(String phone);

    boolean isPayPalUser();

    String getFullName();

    /**
     * The name is set only as a first and last pair; getFullName, getFirstName and getLastName
     * just read it back.
     */
    void setFullName(String firstName, String lastName);

    String getFirstName();

    String getLastName();

    String getBusinessName();

    void setBusinessName(String businessName);


    Shipping getShipping();

    void setShipping(Shipping shippingAddress);



    /**
     * This Builder is used to combine various configurations of billing and shipping into a
     * singular buyerinfo object.
     */
    public interface Builder {
        Builder setFullName(String firstName, String lastName);
        Builder setBusinessName(String businessName);
        Builder setEmail(String emailAddress);
        /**
         * The builder can take a payer id, which the interface itself has no setter for.
         */
        Builder setPayPalId(String payerId);
        Builder setBillingAddress(Address billingAddress);
        Builder setShipping(Shipping shippingAddress);
        Builder setPhoneNumber(String phoneNumber);
        BuyerInfo build();
    }

}
