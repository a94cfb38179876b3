/*
 * Describes a payment card as captured by a reader or typed in. It exposes the first and last four
 * digits, the holder's details, secure data as JSON, the issuer and how the card was captured. It
 * also says whether the data is encrypted and offers a copy. Implementations must be Serializable,
 * so any state they keep must serialize too.
 */
package com.paypal.merchant.sdk.domain;

import org.json.JSONObject;

import java.io.Serializable;

public interface SecureCreditCard extends Serializable {

    static enum EncryptionMode {
        Encrypted, UnEncrypted
    }

    static enum DataSourceType {
        /**
         * Each constant pairs a source name with an entry type, and getName differs from name()
         * for ENTER and MIURA_CHIP. Several readers share the entry type "Swipe", so getType alone
         * cannot tell them apart.
         */
        SCAN("SCAN", "Scan"),
        ENTER("KEY", "Manual"),
        MAGTEK("MAGTEK", "Swipe"),
        ROAM("ROAM", "Swipe"),
        MIURA_FB_SWIPE("MIURA_FB_SWIPE", "Swipe"),
        MIURA_SWIPE("MIURA_SWIPE", "Swipe"),
        MIURA_CHIP("MIURA", "Miura"),
        UNKNOWN("UNKNOWN", "Unknown");
        private String _name;
        private String _type;

        private DataSourceType(String name, String entryType) {
            _name = name;
            _type = entryType;
        }

        public String getName() {
            return _name;
        }

        public String getType() {
            return _type;
        }
    }

    public String getFirstFourDigits();

    public String getLastFourDigits();

    public String getCardHoldersName();

    public String getCVVNumber();

    public String getExpiryDate();

    public String getPostalCode();

    public JSONObject getSecureData();

    public boolean isManualEntry();

    public DataSourceType getDataSourceType();

    public CardIssuer getCardIssuer();

    public EncryptionMode getEncryptionMode();

    public String getRawCardNumber();

    public boolean isSignatureRequired();

    public SecureCreditCard copy();
}
