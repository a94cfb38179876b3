package com.paypal.merchant.sdk.internal.network;

/**
 * Callback to signify a response is ready to be processed. The data in this callback could be error data, as well.
 *
 */
public interface ResponseListener<T extends ServiceResponse> {

    /**
     * The response data delivered back to the requestor.
     * @return ServiceResponse data
     */
    public T getResponse();

    /**
     * The callback to call when response is finished.
     * @param response the finalized response data
     */
    public void deliver(T response);
}
