/*
 * Callbacks from a reader session for connection changes, readiness, status text, found Bluetooth
 * devices, battery level, received frames and connected device names.
 */
package com.paypal.merchant.sdk.readers.device.miura;

import android.bluetooth.BluetoothDevice;

interface ReaderListener {
    void onConnectionChanged(boolean connected);

    void onReady();

    void onStatusMessage(String message);

    void onDeviceFound(BluetoothDevice device);

    void onBatteryLevel(int level);

    void onApduReceived(Apdu result);

    void onDeviceConnected(String deviceName);
}
