/*
 * A read-only, Serializable view of one payment: the buyer, seller, currency and date, the
 * identifiers and codes returned for it, the card used and its invoice.
 */
package com.paypal.merchant.sdk.domain;

import java.io.Serializable;
import java.util.Currency;
import java.util.Date;

public interface TransactionRecord extends Serializable {

    BuyerInfo getBuyerInfo();

    Merchant getSeller();

    Currency getCurrency();

    String getTransactionId();

    String getPayPalInvoiceId();

    Date getTransactionDate();

    boolean getPaidWithPayPal();

    String getCorrelationId();

    String getAuthCode();

    String getTransactionHandle();

    String getResponseCode();

    SecureCreditCard getSecureCreditCard();

    Invoice getInvoice();

}
