/*
 * Single-constant enum; PURCHASE is its only value.
 */
package com.paypal.merchant.sdk.readers.device.miura;

/**
 * The kind of transaction the terminal is asked to start.
 */
public enum TransactionType {
    PURCHASE
}
