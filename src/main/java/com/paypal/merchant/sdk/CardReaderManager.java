/*
 * Declares the card reader operations: listing reader types, connecting to and disconnecting from
 * a Bluetooth device, software updates, battery level, payment decisions, a simulated swipe, EMV
 * device data, and starting or stopping monitoring per connection type. Connection and update
 * progress goes to a ChipAndPinStatusUpdateHandler whose success side is a
 * ChipAndPinStatusResponse and whose error side is a PPError tagged with one of the two status
 * enums below.
 */
package com.paypal.merchant.sdk;

import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.EMVDeviceData;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import java.util.ArrayList;

public interface CardReaderManager {

    ArrayList<CardReaderListener.ReaderTypes> availableReaders();

    void waitForAuthorization();

    void cancelWaitForAuthorization();

    void registerCardReaderListener(CardReaderListener listener);

    void unregisterCardReaderListener(CardReaderListener listener);

    /**
     * Errors arrive as a PPError carrying a ChipAndPinConnectionStatus, while a
     * ChipAndPinStatusResponse supplies a display message.
     */
    void connectToDevice(BluetoothDevice device,
            ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse,
                    PPError<ChipAndPinConnectionStatus>> initializationCallback);

    void disconnectFromDevice(BluetoothDevice device);

    void initiateSoftwareUpdate(BluetoothDevice device,
            ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse,
                    PPError<ChipAndPinSoftwareUpdateStatus>> statusUpdate);

    void getBatteryLevel();

    void providePaymentDecision(ChipAndPinDecisionEvent paymentDecision);

    void emitFakeSwipe(SecureCreditCard creditCard);

    EMVDeviceData getEMVDeviceData();

    /**
     * Paired with endMonitoring; both are keyed by the same connection type enum.
     */
    void beginMonitoring(CardReaderListener.ReaderConnectionTypes connectionType);

    void endMonitoring(CardReaderListener.ReaderConnectionTypes connectionType);

    /**
     * Tags the PPError passed to initiateSoftwareUpdate's handler.
     */
    enum ChipAndPinSoftwareUpdateStatus {
        UpdatedAndReady,
        KeyInjectionInProgress,
        FetchingTerminalKeys,
        SoftwareUpdateInProgress,
        DownloadInProgress,
        InstallInProgress,
        KeyInjectionFailedWithCause,
        KeyInjectionFailedUnknownError,
        SoftwareUpdateFailedWithCause,
        SoftwareUpdateFailedUnknownError,
        RestartingTerminal,
        NotYetImplemented
    }

    enum ChipAndPinConnectionStatus {
        ConnectedAndReady,
        SuccessWithWarning,
        ConnectionInProgress,
        ConnectedAndConfiguring,
        TerminalInfoAvailable,
        Disconnected,
        ErrorNewKeysRequired,
        ErrorSoftwareUpdateRequired,
        ErrorSoftwareUpdateRecommended,
        ErrorUnknownCardReader,
        ErrorBlockedCardReader,
        ErrorBluetoothNotActiveListeningPort,
        NotYetImplemented,
    }

    interface ChipAndPinStatusResponse {
        String getDisplayMessage();
    }
}
