package com.paypal.merchant.sdk.internal.exception;

import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

/**
 * Unchecked error built from an API response. Its message is kept in a field of its own and is
 * never passed to RuntimeException.
 */
public class ErrorResponseException extends RuntimeException {
    private final HttpResponseData apiError;
    private final String errorType;
    private final String detailCode;
    private final String message;
    private final String correlationId;
    /**
     * The only mutable field. It can be set after construction through setApiCallError.
     */
    private ErrorCodeMapper.ErrorKind apiCallError;

    /**
     * The shorter constructors leave the response data, the detail code and, where not given, the
     * error kind null.
     */
    public ErrorResponseException(String errorType,
                                  String message,
                                  String correlationId) {
        this(null, errorType, null, message, correlationId, null);
    }

    public ErrorResponseException(String errorType,
                                  String details,
                                  String message,
                                  String correlationId) {
        this(null, errorType, details, message, correlationId, null);
    }

    public ErrorResponseException(String errorType,
                                  String message,
                                  String correlationId,
                                  ErrorCodeMapper.ErrorKind apiCallError) {
        this(null, errorType, null, message, correlationId, apiCallError);
    }

    public ErrorResponseException(HttpResponseData apiError,
                                  String errorType,
                                  String details,
                                  String message,
                                  String correlationId,
                                  ErrorCodeMapper.ErrorKind apiCallError) {
        this.apiError = apiError;
        this.errorType = errorType;
        this.detailCode = details;
        this.message = message;
        this.correlationId = correlationId;
        this.apiCallError = apiCallError;
    }

    public HttpResponseData getApiError() {
        return apiError;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getDetailCode() {
        return detailCode;
    }

    /**
     * Overridden because the inherited message was never set. This is the only source of the text.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public ErrorCodeMapper.ErrorKind getApiCallError() {
        return apiCallError;
    }

    public void setApiCallError(ErrorCodeMapper.ErrorKind apiCallError) {
        this.apiCallError = apiCallError;
    }

}
