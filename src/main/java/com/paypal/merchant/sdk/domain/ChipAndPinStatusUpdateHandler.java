/*
 * The same two final callbacks as DefaultResponseHandler plus onStatusUpdate. CardReaderManager
 * calls onStatusUpdate with progress before onSuccess or onError.
 */
package com.paypal.merchant.sdk.domain;

/**
 * Receives the progress and the result of a chip and PIN terminal operation. Progress arrives
 * through onStatusUpdate, as an error holder whose error code is the progress status.
 */
public interface ChipAndPinStatusUpdateHandler<T, E> {

    void onSuccess(T response);

    void onError(E error);

    void onStatusUpdate(E status);
}
