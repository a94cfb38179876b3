package com.paypal.merchant.sdk.internal.network;

/**
 * Response wrapper
 *
 */
public interface ServiceResponse<S, T> extends ResponseStatus {

    /**
     * Callers in this package choose between these two setters by whether the body is empty, not
     * by HTTP status.
     */
    public void setSuccessResponse(HttpResponseData responseData);

    public void setErrorResponse(HttpResponseData responseData);

    public void setData(S data);

    public void setFailure(T error);

    public String getCorrelationId();

    /**
     * @return the response
     */
    public HttpResponseData getResult();

    /**
     * @param correlationId the reply's correlation id
     */
    public void setCorrelationId(String correlationId);
}
