/*
 * Setter-only contract for receiving a card's expiry date, last-seen date, client name and
 * customer ID.
 */
package com.paypal.merchant.sdk.internal;

public interface CardDataSink { 
    public void setExpiryDate(String expiryDate);
    public void setLastSeenDate(String lastSeenDate);
    public void setClientsName(String clientsName);
    public void setCustomerId(String customerId);
}
