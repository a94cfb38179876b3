/*
 * Immutable pair of an application identifier and its label, both set in the constructor; nothing
 * rejects null values.
 */
package com.paypal.merchant.sdk.readers.device.miura;

/**
 * An EMV application offered by the card in the terminal, for the cardholder to choose.
 */
public class DecisionItem {
    private final String aid;
    private final String applicationLabel;

    public DecisionItem(String aid, String applicationLabel) {
        this.aid = aid;
        this.applicationLabel = applicationLabel;
    }

    public String getAid() {
        return aid;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }
}
