/*
 * Static guards that throw at once when an argument or state check fails, plus a helper that only
 * logs an error response.
 */
package com.paypal.merchant.sdk.internal.logging;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;

/**
 * Argument and state checks.
 */
public class Checks {

    public static void checkNotNull(String message, Object o) {
        if (o == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * A false condition raises IllegalStateException, not IllegalArgumentException.
     */
    public static void check(String message, boolean condition) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void assertNull(Object o) {
        if (o != null) {
            throw new IllegalStateException("Expected null but was " + o);
        }
    }

    public static void reportError(ErrorResponseException e) {
        // Only logs the code and message; it does not throw, so the caller carries on.
        SdkLogger.logError(SdkLogger.TAG, "Error " + e.getErrorCode() + ": " + e.getMessage());
    }
}
