/*
 * Interface for a response's outcome: a success flag plus a list of ErrorResponseException
 * collected through addError.
 */
package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;

import java.util.List;

/**
 * Success state and errors of a response.
 */
public interface ResponseStatus {

    public boolean isSuccess();

    public void addError(ErrorResponseException e);

    public boolean hasErrors();

    public List<ErrorResponseException> getErrors();
}
