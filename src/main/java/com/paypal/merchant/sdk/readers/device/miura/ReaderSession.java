/*
 * Package-private holder of one ReaderListener, fixed at construction.
 */
package com.paypal.merchant.sdk.readers.device.miura;

/**
 * The reader session shared through ReaderUtils, reporting to one listener.
 */
class ReaderSession {
    private final ReaderListener listener;

    ReaderSession(ReaderListener listener) {
        this.listener = listener;
    }
}
