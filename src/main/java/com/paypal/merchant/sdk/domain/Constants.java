/*
 * Three nested enums with no constants, and a private constructor that blocks instances.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Shared enums. No values are referenced by the code yet.
 */
public final class Constants {

    private Constants() {
    }

    public static enum CardBrand {
    }

    public static enum CardSecurityType {
    }

    public static enum ReaderConnectionStatus {
    }
}
