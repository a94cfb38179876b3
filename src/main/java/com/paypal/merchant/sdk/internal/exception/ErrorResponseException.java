/*
 * Carries the details of a failed API call as an unchecked exception: a code, a type, a message,
 * extra details, the raw HTTP response and an error kind. The three shorter constructors all
 * delegate to the six-argument one, which stores every field. Only the error kind can change after
 * construction, through setApiCallError. getMessage returns the stored message field because no
 * message is ever passed to RuntimeException's constructor.
 */
package com.paypal.merchant.sdk.internal.exception;

import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

public class ErrorResponseException extends RuntimeException {
    private final HttpResponseData responseData;
    private final String errorCode;
    private final String errorType;
    private final String message;
    private final String errorDetails;
    /**
     * Not final, unlike the other fields, because setApiCallError may assign it after
     * construction.
     */
    private ErrorCodeMapper.ErrorKind apiCallError;

    /**
     * The shorter constructors leave the response data, the error type and, where not given, the
     * error kind null.
     */
    public ErrorResponseException(String errorCode,
                                  String message,
                                  String errorDetails) {
        this(null, errorCode, null, message, errorDetails, null);
    }

    public ErrorResponseException(String errorCode,
                                  String errorType,
                                  String message,
                                  String errorDetails) {
        this(null, errorCode, errorType, message, errorDetails, null);
    }

    public ErrorResponseException(String errorCode,
                                  String message,
                                  String errorDetails,
                                  ErrorCodeMapper.ErrorKind apiCallError) {
        this(null, errorCode, null, message, errorDetails, apiCallError);
    }

    /**
     * Every other constructor ends here. It calls RuntimeException's no-argument constructor, so
     * the superclass message and cause stay null.
     */
    public ErrorResponseException(HttpResponseData responseData,
                                  String errorCode,
                                  String errorType,
                                  String message,
                                  String errorDetails,
                                  ErrorCodeMapper.ErrorKind apiCallError) {
        this.responseData = responseData;
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.message = message;
        this.errorDetails = errorDetails;
        this.apiCallError = apiCallError;
    }

    public HttpResponseData getResponseData() {
        return responseData;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    /**
     * Overridden so that callers, and Throwable's toString used in stack traces, show the stored
     * message rather than the null superclass message.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public ErrorCodeMapper.ErrorKind getApiCallError() {
        return apiCallError;
    }

    public void setApiCallError(ErrorCodeMapper.ErrorKind apiCallError) {
        this.apiCallError = apiCallError;
    }

}
