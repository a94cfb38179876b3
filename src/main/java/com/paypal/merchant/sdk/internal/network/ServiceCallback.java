/*
 * Asynchronous server calls for a card reader; each takes its input and reports the outcome
 * through a ResponseCallback.
 */
package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.internal.model.EmvKeyTransport;
import com.paypal.merchant.sdk.readers.device.ComponentInfo;
import com.paypal.merchant.sdk.readers.device.EmvDeviceDataImpl;

import java.util.ArrayList;

/**
 * The card reader server calls: update check and key exchange.
 */
public interface ServiceCallback {

    /**
     * Sends the device data and delivers a list of ComponentInfo.
     */
    void executeReaderRequest(EmvDeviceDataImpl deviceData, ResponseCallback<ArrayList<ComponentInfo>> callback);

    void executeRequest(EmvKeyTransport emvKeyTransportInfo, ResponseCallback<EmvKeyTransport> callback);
}
