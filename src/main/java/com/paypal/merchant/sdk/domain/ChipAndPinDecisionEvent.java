/*
 * onDecisionRequired gives one of these per card application, carrying its AID and label.
 */
package com.paypal.merchant.sdk.domain;

/**
 * A card application the cardholder may choose on a chip and PIN reader.
 */
public interface ChipAndPinDecisionEvent {

    public String getAid();

    public String getApplicationLabel();
}
