package com.paypal.merchant.sdk;

/**
 * Registered through MerchantManager.registerMerchantListener.
 */
public interface MerchantListener {
}
