/*
 * Drives the CreditCardReaders singleton with the callbacks the reader libraries make, and checks
 * both the events a registered ReaderTestSupport.Events listener records and what
 * getAvailableReaderTypes returns after each step. A single test walks one audio-jack session in
 * order: connect, detection, card requests, removal, a detection that Magtek has to confirm, and
 * disconnect. Each step relies on the state the one before it left, so the steps can't be
 * reordered without changing the assertions. The finally block disconnects and unregisters the
 * listener, so the shared singleton and manager carry no state into other tests.
 */
package com.paypal.merchant.sdk.readers.common;

import com.paypal.merchant.sdk.CardReaderListener.ReaderConnectionTypes;
import com.paypal.merchant.sdk.CardReaderListener.ReaderTypes;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.ReaderTestSupport;
import com.paypal.merchant.sdk.ReaderTestSupport.Events;
import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.internal.CardReaderCallback.ReaderFamily;
import com.paypal.merchant.sdk.internal.CardReaderCallback.ReaderType;
import com.paypal.merchant.sdk.internal.SecureCreditCardImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The reader state machine's transitions, driven as the reader libraries drive CreditCardReaders
 * and watched through an app's CardReaderListener.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderStateMachineTest {

    @Test
    public void readerTransitions() {
        CardReaderManager manager = ReaderTestSupport.readers();
        Events events = new Events();
        manager.registerCardReaderListener(events);
        // The cast reaches the concrete CreditCardReaders, whose reader callbacks the test calls
        // directly.
        CreditCardReaders readers = (CreditCardReaders) CreditCardReaders.getInstance();
        SecureCreditCard card = new SecureCreditCardImpl.Builder().withLastFour("4242").build();
        try {
            // Monitoring starts on the audio jack; the connected events below name AudioJack
            // because of this call.
            readers.connect(ReaderConnectionTypes.AudioJack);
            // a Roam reader is announced at once; a second detection while one is present is dropped
            readers.onReaderStatusChanged(true, ReaderType.RoamPayReader, ReaderFamily.MagneticCardReader);
            readers.onReaderStatusChanged(true, ReaderType.MiuraEMVReader, ReaderFamily.ChipAndPinReader);
            // Only the first detection produced an event, and the available list holds the
            // magnetic reader type, not the chip one.
            assertEquals(Collections.singletonList("connected MagneticCardReader AudioJack"), events.readers);
            assertEquals(Collections.singletonList(ReaderTypes.MagneticCardReader), readers.getAvailableReaderTypes());

            // a card counts only while a card request is pending
            readers.onCardRead(card);
            readers.requestCard();
            readers.onCardRead(card);
            readers.cancelCardRequest();
            readers.onCardRead(card);
            // Of the three reads, only the one between requestCard and cancelCardRequest reaches
            // the listener, so events.cards holds 1.
            assertEquals(1, events.cards.size());

            // removal goes by the reader recorded, whatever the caller names
            readers.onReaderRemoved(ReaderType.MagtekReader, ReaderFamily.MagneticCardReader);
            // With no reader present, getAvailableReaderTypes gives null rather than an empty
            // list.
            assertNull(readers.getAvailableReaderTypes());

            // not a Roam reader: a Magtek reader is announced only once the Magtek library confirms it
            readers.onReaderStatusChanged(false, ReaderType.RoamPayReader, ReaderFamily.MagneticCardReader);
            // Idling runs any work queued by the false detection, so the null check below sees its
            // settled result.
            SdkTestSupport.idle();
            assertNull(readers.getAvailableReaderTypes());
            readers.onReaderStatusChanged(true, ReaderType.MagtekReader, ReaderFamily.MagneticCardReader);
            assertEquals(Collections.singletonList(ReaderTypes.MagneticCardReader), readers.getAvailableReaderTypes());

            // ending the monitoring of its port removes a present reader
            readers.disconnect(ReaderConnectionTypes.AudioJack);
            assertNull(readers.getAvailableReaderTypes());
            // Each of the two sessions gives one connected and one disconnected event; the first
            // disconnect came from the removal, the second from ending the monitoring.
            assertEquals(Arrays.asList("connected MagneticCardReader AudioJack", "disconnected MagneticCardReader",
                    "connected MagneticCardReader AudioJack", "disconnected MagneticCardReader"), events.readers);
        } finally {
            // Runs even when an assertion failed midway, so the audio jack is not left monitored
            // for other tests.
            readers.disconnect(ReaderConnectionTypes.AudioJack);
            manager.unregisterCardReaderListener(events);
        }
    }
}
