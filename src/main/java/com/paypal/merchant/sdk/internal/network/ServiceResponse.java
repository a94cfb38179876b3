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
    public void setSuccessResponse(HttpResponseData rawBody);

    public void setErrorResponse(HttpResponseData rawBody);

    public void setData(S data);

    public void setFailure(T error);

    public String getRawBody();

    /**
     * @return the response
     */
    public HttpResponseData getResult();

    /**
     * @param msg message
     */
    public void setMessage(String msg);
}
