/*
 * Package-private wrapper holding a byte array by reference.
 */
package com.paypal.merchant.sdk.readers.device.miura;

/**
 * The data field of an APDU.
 */
class ApduPayload {
    private final byte[] data;

    ApduPayload(byte[] data) {
        this.data = data;
    }
}
