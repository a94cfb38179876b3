/*
 * T is the success value, and E is usually a PPError of an enum.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Receives the result of an SDK operation: the value on success, the error otherwise.
 */
public interface DefaultResponseHandler<T, E> {

    public void onSuccess(T response);

    public void onError(E error);
}
