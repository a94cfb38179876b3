package com.paypal.merchant.sdk.domain;

/**
 * This type defines a parameterized container that holds the
 * data elements that relate to an error received from the SDK operations. It is
 * used as the error holder in DefaultResponseHandlers.
 */
public class PPError<T> {

    /**
     * Null only when the constructor was given null.
     */
    private T mErrorCode;

    /**
     * Null unless the three-argument constructor was used.
     */
    private String mDetailErrorCode;

    //the human readable error description message
    private String mDetailDescription;


    public PPError(T errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * The detail error code stays null.
     */
    public PPError(T errorCode, String description) {
        this.mErrorCode = errorCode;
        this.mDetailDescription = description;

    }

    public PPError(T errorCode, String detailErrorCode, String description) {
        this.mErrorCode = errorCode;
        this.mDetailErrorCode = detailErrorCode;
        this.mDetailDescription = description;

    }

    /**
     * @return The string description of the error.
     */
    public String getDetailedMessage() {
        return this.mDetailDescription;
    }

    /**
     * @return the error code.
     */
    public T getErrorCode() {
        return this.mErrorCode;
    }

    /**
     *
     * @return an optional string-based detail error code.
     */
    public String getDetailErrorCode() {
        return mDetailErrorCode;
    }

    /**
     * Shared codes for the simpler operations, such as invoice save, send, cancel and refund
     * handlers.
     */
    public enum BasicErrors {
        Success,
        Failure,
        Unknown,
        NotYetImplemented
    }


}
