/*
 * Unchecked exception whose message joins a field name with a message, or with a value and extra
 * text, separated by spaces.
 */
package com.paypal.merchant.sdk.internal.exception;

public class ValueException extends RuntimeException {

    public ValueException(String field, String message) {
        super(field + " " + message);
    }

    public ValueException(String field, Object value, String additional) {
        super(field + " " + value + " " + additional);
    }

}
