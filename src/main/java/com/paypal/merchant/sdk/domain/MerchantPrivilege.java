/*
 * Only Amex and Discover get flags here.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Card brands the merchant may take.
 */
public interface MerchantPrivilege {

    boolean canProcessAMEX();

    boolean canProcessDiscover();
}
