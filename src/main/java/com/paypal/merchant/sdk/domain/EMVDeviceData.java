package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.CardReaderListener;

/**
 * An object representation that satisfies
 * as the contract to access information on a
 *  series of data from a payment terminal.
 */
public interface EMVDeviceData {

    /**
     * Retrieves the firmware version installed on the payment
     * terminal to which the TransactionManager is connected.
     */
    String getFirmwareVersion();

    /**
     * Retrieves the operating system version that is used by the
     * hardware device to which the TransactionManager is connected.
     */
    String getOSVersion();

    /**
     * Retrieves the serial number for the payment terminal that
     * the the TransactionManager is currently connected.
     */
    String getSerialNumber();

    /**
     * Retrieves the device name that the TransactionManager is
     * currently connected.
     */
    String getDeviceName();

    /**
     * Retrieves the most recent battery charge level reading
     * that the TransactionManager has received from the device
     * that it is connected.
     */
    int getLastKnownBatteryLevel();

    /**
     * Retrieves the most recent EMVConnectionStatus for the payment
     * terminal that the TransactionManager is connected.
     */
    CardReaderListener.EMVConnectionStatus getConnectionStatus();
}
