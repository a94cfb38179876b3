/*
 * Contract between the SDK and a card reader layer. Callers connect or disconnect by connection
 * type, or to a specific Bluetooth device, then ask for a card or cancel that request. Results
 * come back through a registered ReaderEventListener. It reports connection, reader type and
 * availability changes, the start and stop of reading, the card read or an error, and asks the
 * caller to choose from a DecisionItem array.
 */
package com.paypal.merchant.sdk.internal;

import android.bluetooth.BluetoothDevice;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;

import java.util.ArrayList;

public interface CardReaderController {

    public static final int CODE_LOW = 101;
    public static final int CODE_MID = 102;
    public static final int CODE_HIGH = 103;

    public interface ReaderEventListener {
        public void onConnectionTypeChanged(CardReaderListener.ReaderConnectionTypes connectionType);

        public void onReaderTypeDetected(CardReaderListener.ReaderTypes type);

        public void onConnectionStatusChanged(Constants.ReaderConnectionStatus status);

        public void onReaderTypeRemoved(CardReaderListener.ReaderTypes type);

        public void onReaderReady();

        public void onCardRead(SecureCreditCard card);

        public void onCardError(PPError<CardReaderListener.CardErrors> error);

        public void onAvailabilityChanged(boolean isAvailable);

        public void onReadingStarted();

        public void onReadingStopped();

        public void onReaderEvent(PPError<CardReaderListener.CardReaderEvents> event);

        public void onDecisionRequired(DecisionItem[] applications);

        public void onInvalidListeningPort();
    }

    /**
     * Listeners are registered and removed by instance, so removeListener needs the same object
     * that was passed to setListener.
     */
    public void setListener(ReaderEventListener listener);

    public void removeListener(ReaderEventListener listener);

    public ArrayList<CardReaderListener.ReaderTypes> getAvailableReaderTypes();

    public void cancelCardRequest();

    public void requestCard();

    public void connectDevice(BluetoothDevice device);

    public void connect(CardReaderListener.ReaderConnectionTypes readerType);

    public void disconnect(CardReaderListener.ReaderConnectionTypes readerType);

    public CardReaderListener.ReaderConnectionTypes getConnectionType();
}
