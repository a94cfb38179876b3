/*
 * Unchecked exception that carries only a message, passed straight to RuntimeException.
 */
package com.paypal.merchant.sdk.internal.exception;

public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }
}
