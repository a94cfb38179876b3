/*
 * Base callback for network requests that pairs a typed invoke(result) hook with a success flag
 * and an accumulated error list; failure paths fill these through addError and setSuccess before
 * calling invoke.
 */
package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;

import java.util.ArrayList;
import java.util.List;

public abstract class ResponseCallback<T> implements ResponseStatus {
    private List<ErrorResponseException>   mErrors = new ArrayList<ErrorResponseException>();
    /**
     * Starts true, so a callback reports success until a failure path calls setSuccess(false).
     */
    protected boolean                      mSuccess = true;

    /**
     * Set the success state.
     * @param success
     */
    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    /**
     * True if the request was successful.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Adds an error that occurred in the request.
     * @param error
     */
    public void addError( ErrorResponseException error ) {
        mErrors.add(error);
    }

    /**
     * Errors that occurred in the request.
     */
    public List<ErrorResponseException> getErrors() {
        // Returns the live list itself, so changes made through it affect this callback's errors.
        return mErrors;
    }

    /**
     * Returns true if the response has any errors
     */
    public boolean hasErrors() {
        return mErrors != null && !mErrors.isEmpty();
    }

    /**
     * Called on successfully receiving the full response.
     *
     * @param result
     */
    public abstract void invoke(T result);

}
