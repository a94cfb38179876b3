/*
 * Unchecked exception for a bad parameter. Its message is the parameter name and text joined by
 * spaces, or a caller-built message taken as is.
 */
package com.paypal.merchant.sdk.internal.exception;

public class ParameterException extends RuntimeException {

    public ParameterException(String parameter, String message) {
        super(parameter + " " + message);
    }

    public ParameterException(String parameter, Object value, String additional) {
        super(parameter + " " + value + " " + additional);
    }

    public ParameterException( String detailMessage) {
        super(detailMessage);
    }

}
