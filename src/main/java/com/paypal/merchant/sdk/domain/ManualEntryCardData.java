/*
 * Adds setters for hand-typed fields to SecureCreditCard, and narrows the return type of copy().
 */
package com.paypal.merchant.sdk.domain;

/**
 * Card details typed in by hand.
 */
public interface ManualEntryCardData extends SecureCreditCard {

    public void setCardHoldersName(String cardHoldersName);

    public void setCVVNumber(String cvv);

    public void setExpiryDate(String expDate);

    public void setPostalCode(String postalCode);

    public ManualEntryCardData copy();
}
