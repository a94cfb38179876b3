/*
 * Unchecked exception whose message joins the field name with a message, or with a value and extra
 * text, using single spaces.
 */
package com.paypal.merchant.sdk.internal.exception;

public class FieldException extends RuntimeException {

    public FieldException(String field, String message) {
        super(field + " " + message);
    }

    public FieldException(String field, Object value, String additional) {
        super(field + " " + value + " " + additional);
    }

}
