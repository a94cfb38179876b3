/*
 * Mutable Address value whose instances can be created only through the nested AddressBuilder,
 * because the constructor is private. The builder collects fields through chained setters, and
 * build copies them into a new AddressImpl, or returns null when a mandatory field is missing.
 * After building, the public setters change fields freely, with no checks.
 */
package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.Address;

public class AddressImpl implements Address {

    private String id;
    private String line1;
    private String line2;
    private String city;
    private String state;
    private String countryCode;
    private String postalCode;
    private String phoneNumber;

    /**
     * Private, so outside this class the only way to get an instance is AddressBuilder.build.
     */
    private AddressImpl() {
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getLine1() {
        return line1;
    }

    @Override
    public void setLine1(String line1) {
        this.line1 = line1;
    }

    @Override
    public String getLine2() {
        return line2;
    }

    @Override
    public void setLine2(String line2) {
        this.line2 = line2;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String getPostalCode() {
        return postalCode;
    }

    @Override
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Each setter stores the value and returns the same builder for chaining. A builder can be
     * reused, and every build call returns a separate object.
     */
    public static class AddressBuilder implements Builder {
        private String id = null;
        private String line1 = null;
        private String line2 = null;
        private String city = null;
        private String state = null;
        private String countryCode = null;
        private String postalCode = null;
        private String phoneNumber = null;

        @Override
        public Address build() {

            // Only null is rejected; empty strings pass. line2 and phoneNumber are optional.
            // Callers must handle a null result rather than an exception.
            if (line1 == null || city == null || state == null || countryCode == null || postalCode == null) {
                // Line1, city, state, countryCode and postal code are mandatory parameters
                return null;
            }

            // The new address's id starts null; only setId changes it.
            Address address = new AddressImpl();

            // Values are copied as they were when build is called, so later builder changes don't
            // affect this address.
            address.setLine1(line1);
            address.setLine2(line2);
            address.setCity(city);
            address.setState(state);
            address.setCountryCode(countryCode);
            address.setPostalCode(postalCode);
            address.setPhoneNumber(phoneNumber);

            return address;
        }

        @Override
        public Address.Builder setLine1(String line1) {
            this.line1 = line1;
            return this;
        }

        @Override
        public Builder setLine2(String line2) {
            this.line2 = line2;
            return this;
        }

        @Override
        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        @Override
        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        @Override
        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        @Override
        public Builder setPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        @Override
        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

    }

}
