/*
 * Holds a manually entered card number, expiry date and CVV, plus an optional holder name and
 * postal code, and answers the ManualEntryCardData queries from those fields. The constructor
 * works out the card issuer once from the number. The number has no setter, so the issuer and the
 * number stay consistent. Several answers are fixed: no signature, no secure data, unencrypted
 * mode, an ENTER source, and manual entry always true.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.ManualEntryCardData;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import org.json.JSONObject;

/**
 * The ManualEntryCardDataImpl is a wrapper around card information that has been manually entered by a user.
 */
public class ManualEntryCardDataImpl implements ManualEntryCardData {

    /**
     * Both start null and are filled only through their setters; copy carries them over to the new
     * instance.
     */
    private String cardHoldersName;
    private String postalCode;

    private String rawCardNumber;
    private String expiryDate;
    private String cvvNumber;

    private SecureCreditCard.DataSourceType dataSourceType;
    private CardIssuer cardIssuer;
    /**
     * Static and final, so every instance reports UnEncrypted.
     */
    private static final SecureCreditCard.EncryptionMode defaultEncryptionMode = SecureCreditCard.EncryptionMode.UnEncrypted;

    public ManualEntryCardDataImpl(String cardNumber, String expiryDate, String cvvNumber) {
        this.rawCardNumber = cardNumber;
        this.expiryDate = expiryDate;
        this.cvvNumber = cvvNumber;
        cardIssuer = CardIssuer.getType(cardNumber);
    }

    @Override
    public CardIssuer getCardIssuer() {
        return cardIssuer;
    }

    @Override
    public String getCardHoldersName() {
        return cardHoldersName;
    }

    @Override
    public void setCardHoldersName(String cardHoldersName) {
        this.cardHoldersName = cardHoldersName;
    }

    @Override
    public boolean isSignatureRequired() {
        return false;
    }

    @Override
    public String getFirstFourDigits() {
        String firstFour = null;
        // For "4111111111111111" this gives "4111". A number shorter than four characters gives
        // null, and a null number throws NullPointerException here.
        if (rawCardNumber.length() >= 4) {
            firstFour = rawCardNumber.substring(0, 4);
        }
        return firstFour;
    }

    @Override
    public String getLastFourDigits() {
        String lastFour = null;
        if (rawCardNumber.length() >= 4) {
            // The substring starts at length minus four, which is index 12 for a 16-digit number,
            // so "4111111111111111" gives "1111". A number shorter than four characters gives
            // null.
            lastFour = rawCardNumber.substring(rawCardNumber.length() - 4);
        }
        return lastFour;
    }

    @Override
    public String getCVVNumber() {
        return cvvNumber;
    }

    @Override
    public void setCVVNumber(String cvv) {
        cvvNumber = cvv;
    }

    @Override
    public String getExpiryDate() {
        return this.expiryDate;
    }

    @Override
    public void setExpiryDate(String expDate) {
        expiryDate = expDate;
    }

    @Override
    public JSONObject getSecureData() {
        // Always null, in line with the UnEncrypted mode returned by getEncryptionMode.
        return null;
    }

    @Override
    public SecureCreditCard.EncryptionMode getEncryptionMode() {
        return defaultEncryptionMode;
    }

    @Override
    public SecureCreditCard.DataSourceType getDataSourceType() {
        // Always returns ENTER. getStoredDataSourceType reads the separate dataSourceType field
        // instead.
        return SecureCreditCard.DataSourceType.ENTER;
    }

    public SecureCreditCard.DataSourceType getStoredDataSourceType() {
        return dataSourceType;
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
    public String getRawCardNumber() {
        return rawCardNumber;
    }

    @Override
    public boolean isManualEntry() {
        return true;
    }

    @Override
    public ManualEntryCardData copy() {
        // The copy is built through the constructor, so its issuer is derived again from the
        // number; the holder's name and postal code are set afterwards.
        final ManualEntryCardData data =
                new ManualEntryCardDataImpl(this.rawCardNumber, this.expiryDate, this.cvvNumber);
        data.setCardHoldersName(this.cardHoldersName);
        data.setPostalCode(this.postalCode);

        return data;
    }
}
