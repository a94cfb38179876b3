package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.shopping.Shipping;

/**
 * Data structure containing additional details of a potential payer.
 */
public class BuyerInfoImpl implements com.paypal.merchant.sdk.domain.BuyerInfo {

    private Shipping shipping;
    private Address billingAddress;
    private String email;
    private String phone;
    private String firstName;
    private String lastName;
    private String businessName;
    private String payPalId;
    private Address address;

    /**
     * Null parameter constructor.
     */
    private BuyerInfoImpl() {

    }

    /**
     * Builds a placeholder address with fixed field values, for callers that need an Address but
     * have none.
     */
    public static Address createEmptyAddress() {
        final Address.Builder builder = DomainFactory.newAddressBuilder();
        builder.setLine1("Empty address").setCity("San Fransisco").setState("CA").setCountryCode("US")
                .setPostalCode("000000").setPhoneNumber("0000000000");
        return builder.build();
    }

    /**
     * Gets the shipping destination for a physical product the customer wants to buy.
     *
     * @return
     */
    public Shipping getShipping() {
        return shipping;
    }

    /**
     * Sets the shipping destination for a physical product the customer wants to buy.
     */
    public void setShipping(final Shipping shipping) {
        this.shipping = shipping;
    }

    /**
     * Gets billing address of a potential payer.
     */
    public Address getBillingAddress() {
        return billingAddress;
    }

    /**
     * Sets billing address of a potential payer.
     */
    public void setBillingAddress(final Address billAddr) {
        billingAddress = billAddr;
    }

    /**
     * Gets an email address that can be matched to a PayPal user.
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets an email address that can be matched to a PayPal user.
     */
    public void setEmail(final String email) {
        this.email = email;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public void setPhone(final String phone) {
        this.phone = phone;
    }

    /**
     * Returns true if buyer is identified as PayPal user
     *
     * @return
     */
    public boolean isPayPalUser() {
        // Any non-null id counts as a PayPal user. Neither the builder nor setPayPalId checks its
        // content.
        return payPalId != null;
    }
    
    /**
     * Set paypal id for the buyer.
     */
    public void setPayPalId(final String id) {
        payPalId = id;
    }

    /**
     * Returns Full name of the buyer.
     *
     * @return full name of the potential buyer.
     */
    public String getFullName() {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    /**
     * Sets first and last name of the potential buyer.
     *
     * @param firstName potential buyer's first name.
     * @param lastName potential buyer's last name.
     */
    public void setFullName(final String firstName, final String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Gets a potential buyer's first name.
     *
     * @return first name or null if is not provided.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Sets a potential buyer's first name.
     *
     * @param firstName first name.
     */
    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    /**
     * Gets a potential buyer's last name.
     *
     * @return last name or null if is not provided.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Sets a potential buyer's last name.
     *
     * @param lastName last name.
     */
    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(final String businessName) {
        this.businessName = businessName;
    }

    public static class BuyerInfoBuilder implements BuyerInfo.Builder {
        private Shipping shipping;
        private Address billingAddress;
        private String email;
        private String phone;
        private String firstName;
        private String lastName;
        private String businessName;
        private String payPalId;
        private Address address;

        /**
         * Returns initialized instance of the BuyerInfo object.
         */
        @Override
        public BuyerInfo build() {

            final BuyerInfoImpl buyerInfo = new BuyerInfoImpl();

            // Setting both names at once means a name left unset on the builder arrives as null.
            buyerInfo.setFullName(firstName, lastName);
            buyerInfo.setShipping(shipping);
            buyerInfo.setBillingAddress(billingAddress);
            buyerInfo.setEmail(email);
            buyerInfo.setPhone(phone);
            buyerInfo.setBusinessName(businessName);
            buyerInfo.setPayPalId(payPalId);

            return buyerInfo;
        }

        /*
         * (non-Javadoc)
         * @see com.paypal.merchant.sdk.domain.BuyerInfo.Builder#setPhoneNumber(java.lang.String)
         */
        @Override
        public BuyerInfoBuilder setPhoneNumber(final String phoneNumber) {
            phone = phoneNumber;
            return this;
        }

        /*
         * (non-Javadoc)
         * @see com.paypal.merchant.sdk.domain.BuyerInfo.Builder#setShipping(com.paypal.merchant.sdk.domain.shopping.Shipping)
         */
        @Override
        public BuyerInfoBuilder setShipping(final Shipping shipping) {
            this.shipping = shipping;
            return this;
        }

        /*
         * (non-Javadoc)
         * @see com.paypal.merchant.sdk.domain.BuyerInfo.Builder#setBillingAddress(com.paypal.merchant.sdk.domain.Address)
         */
        @Override
        public BuyerInfoBuilder setBillingAddress(final Address billingAddress) {
            this.billingAddress = billingAddress;
            return this;
        }

        /*
         * (non-Javadoc)
         * @see com.paypal.merchant.sdk.domain.BuyerInfo.Builder#setPayPalId(java.lang.String)
         */
        @Override
        public BuyerInfoBuilder setPayPalId(final String paypalId) {
            payPalId = paypalId;
            return this;
        }

        /*
         * (non-Javadoc)
         * @see com.paypal.merchant.sdk.domain.BuyerInfo.Builder#setEmail(java.lang.String)
         */
        @Override
        public BuyerInfoBuilder setEmail(final String email) {
            this.email = email;
            return this;
        }

    

        @Override
        public Builder setFullName(final String firstName, final String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
            return this;
        }


        @Override
        public Builder setBusinessName(final String bizname) {
            businessName = bizname;
            return this;
        }

    }

}
