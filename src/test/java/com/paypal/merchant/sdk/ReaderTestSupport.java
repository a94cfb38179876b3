/*
 * Helpers for card-reader tests. readers() logs in and grants Bluetooth and audio permissions
 * before handing out the CardReaderManager. plug() fires headset-plug broadcasts at the SDK's own
 * receiver, and connect() and disconnect() put beginMonitoring and endMonitoring around a
 * Bluetooth terminal connection. Status and Events record callbacks in synchronized lists and
 * volatile fields, so a test can poll them through await(). await() idles the main looper until
 * its condition holds or 15 s pass. Callbacks are seen only when the main looper is idled, so
 * every helper is called from the test thread.
 */
package com.paypal.merchant.sdk;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.paypal.merchant.sdk.CardReaderManager.ChipAndPinStatusResponse;
import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.domain.ChipAndPinStatusUpdateHandler;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderListenerAdapter;
import com.paypal.merchant.sdk.readers.common.CreditCardReaders;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared pieces of the card-reader tests. */
public final class ReaderTestSupport {

    private ReaderTestSupport() {
    }

    /** Logs in (the reader server calls need credentials) and returns the card reader manager. */
    public static CardReaderManager readers() {
        // Logging in first runs SdkTestSupport.start(), which sets up the SDK. BLUETOOTH_CONNECT
        // and RECORD_AUDIO are then granted on every call, so each test gets them again.
        SdkTestSupport.loginOAuth();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.RECORD_AUDIO);
        return PayPalHereSDK.getCardReaderManager();
    }

    /**
     * Fails the test, naming what was awaited, when the condition is still false after idleUntil's
     * 15 s limit or after an interrupt. Returns as soon as the condition is true.
     */
    public static void await(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, SdkTestSupport.idleUntil(condition));
    }

    public static BluetoothDevice device(String address) {
        // The BluetoothDevice comes from the default adapter by address alone, with no pairing or
        // discovery step.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /**
     * The system's headset-plug broadcast. Robolectric drops receivers between tests, so the SDK's
     * receiver is registered on this test's Application first.
     */
    public static void plug(boolean plugged) {
        Application app = RuntimeEnvironment.getApplication();
        // A state of 1 means plugged and 0 means unplugged. The microphone extra is always 1, so
        // every plug looks like a headset with a microphone.
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0).putExtra("microphone", 1);
        try {
            // The receiver is a private field of the CreditCardReaders singleton, so it is read by
            // reflection. A renamed or retyped field ends the call with an IllegalStateException
            // that wraps the reflection failure.
            Field field = CreditCardReaders.class.getDeclaredField("headSetReceiver");
            field.setAccessible(true);
            BroadcastReceiver receiver = (BroadcastReceiver) field.get(CreditCardReaders.getInstance());
            // The receiver is registered only when the shadow does not already list it for this
            // intent, so repeated plug() calls in one test neither register it twice nor deliver
            // each broadcast twice.
            if (!shadowOf(app).getReceiversForIntent(intent).contains(receiver)) {
                app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling here means the SDK has handled
        // the plug state before plug() returns.
        SdkTestSupport.idle();
    }

    /** Connects the terminal at this address; returns the handler once it has its answer. */
    public static Status<CardReaderManager.ChipAndPinConnectionStatus> connect(CardReaderManager readers, String address) {
        // Monitoring is switched on before connectToDevice, and disconnect() switches it off
        // again.
        readers.beginMonitoring(CardReaderListener.ReaderConnectionTypes.Bluetooth);
        Status<CardReaderManager.ChipAndPinConnectionStatus> status = new Status<>();
        readers.connectToDevice(device(address), status);
        // status::done becomes true on the first onSuccess or onError. onStatusUpdate calls only
        // add to progress and do not end the wait.
        await("the terminal connection", status::done);
        return status;
    }

    /** Drops the terminal and stops watching Bluetooth. */
    public static void disconnect(CardReaderManager readers, String address) {
        // The device is dropped and its callbacks are run while Bluetooth is still monitored. Only
        // then is monitoring ended, with a second idle for its own callbacks.
        readers.disconnectFromDevice(device(address));
        SdkTestSupport.idle();
        readers.endMonitoring(CardReaderListener.ReaderConnectionTypes.Bluetooth);
        SdkTestSupport.idle();
    }

    /** Keeps what a chip and PIN terminal operation reports. */
    public static final class Status<E> implements ChipAndPinStatusUpdateHandler<ChipAndPinStatusResponse, PPError<E>> {
        /**
         * Holds error codes from onStatusUpdate in arrival order. The synchronized list and
         * volatile fields let the polling test thread see what a callback wrote.
         */
        public final List<E> progress = Collections.synchronizedList(new ArrayList<E>());
        public volatile ChipAndPinStatusResponse success;
        public volatile PPError<E> error;

        @Override
        public void onSuccess(ChipAndPinStatusResponse response) {
            success = response;
        }

        @Override
        public void onError(PPError<E> e) {
            error = e;
        }

        @Override
        public void onStatusUpdate(PPError<E> status) {
            progress.add(status.getErrorCode());
        }

        /**
         * Becomes true once either final callback has run. Nothing stops both from being set if
         * both callbacks arrive.
         */
        public boolean done() {
            return success != null || error != null;
        }

        public E errorCode() {
            // Returns null until onError has run, so a caller can compare it straight with an
            // expected code.
            return error == null ? null : error.getErrorCode();
        }
    }

    /** Keeps what the card readers report; an app's listener built on the adapter. */
    public static final class Events extends CardReaderListenerAdapter {
        /**
         * Holds lines such as "connected <type> <mode>" or "disconnected <type>", in the order the
         * callbacks came.
         */
        public final List<String> readers = Collections.synchronizedList(new ArrayList<String>());
        public final List<SecureCreditCard> cards = Collections.synchronizedList(new ArrayList<SecureCreditCard>());
        public final List<CardErrors> failures = Collections.synchronizedList(new ArrayList<CardErrors>());
        public final List<PPError<CardReaderEvents>> events = Collections.synchronizedList(new ArrayList<PPError<CardReaderEvents>>());
        public volatile List<ChipAndPinDecisionEvent> choices;

        public Events() {
            // CardReaderListenerAdapter is constructed with the current test's Robolectric
            // application.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onPaymentReaderConnected(ReaderTypes type, ReaderConnectionTypes connectionMode) {
            readers.add("connected " + type + " " + connectionMode);
        }

        @Override
        public void onPaymentReaderDisconnected(ReaderTypes type) {
            readers.add("disconnected " + type);
        }

        @Override
        public void onCardReadSuccess(SecureCreditCard card) {
            cards.add(card);
        }

        @Override
        public void onCardReadFailed(PPError<CardErrors> error) {
            failures.add(error.getErrorCode());
        }

        @Override
        public void onCardReaderEvent(PPError<CardReaderEvents> event) {
            events.add(event);
        }

        @Override
        public void onSelectPaymentDecision(List<ChipAndPinDecisionEvent> event) {
            // Only the latest decision list is kept; each call replaces the one before.
            choices = event;
        }

        public List<CardReaderEvents> eventCodes() {
            List<CardReaderEvents> codes = new ArrayList<>();
            // Iterating a synchronizedList needs its lock, or a concurrent add could throw
            // ConcurrentModificationException. A copy is returned, so callers read it without
            // holding the lock.
            synchronized (events) {
                for (PPError<CardReaderEvents> e : events) {
                    codes.add(e.getErrorCode());
                }
            }
            return codes;
        }
    }
}
