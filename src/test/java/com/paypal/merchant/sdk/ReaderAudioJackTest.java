/*
 * Drives an audio-jack swiper from connection to removal. After b_2.attach and plug(true), the
 * card reader manager reports the connection, the cards read and any failures to the Events
 * listener. Reads are reported only between waitForAuthorization and cancelWaitForAuthorization.
 * The test then unplugs, and afterwards checks that calling b_2.detach with the jack still plugged
 * also reports a disconnect. The finally block detaches, ends monitoring and removes the listener
 * even when an assertion failed partway.
 */
package com.paypal.merchant.sdk;

import com.c.a.a.a.b_2;
import com.paypal.merchant.sdk.CardReaderListener.CardErrors;
import com.paypal.merchant.sdk.CardReaderListener.ReaderConnectionTypes;
import com.paypal.merchant.sdk.CardReaderListener.ReaderTypes;
import com.paypal.merchant.sdk.ReaderTestSupport.Events;
import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.paypal.merchant.sdk.ReaderTestSupport.await;
import static com.paypal.merchant.sdk.ReaderTestSupport.plug;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A swiper on the audio jack, through the MagTek library stand-in, heard by
 * listeners built on CardReaderListenerAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAudioJackTest {
    private static final String TRACK1 = "%B4111111111111111^DOE/JOHN^2512101000000000000000?";
    private static final String TRACK2 = ";4111111111111111=25121010000000000000?";

    @Test
    public void swipeReaderOnTheAudioJack() {
        CardReaderManager readers = ReaderTestSupport.readers();
        final Events events = new Events();
        Events dropped = new Events();
        readers.registerCardReaderListener(events);
        readers.registerCardReaderListener(dropped);
        readers.unregisterCardReaderListener(dropped);
        b_2.attach("MT-20715");
        try {
            // Monitoring starts before plug(true) so that the plug is noticed.
            readers.beginMonitoring(ReaderConnectionTypes.AudioJack);
            plug(true);
            await("the reader", () -> !events.readers.isEmpty());
            assertEquals(Collections.singletonList("connected MagneticCardReader AudioJack"), events.readers);
            // availableReaders lists the swiper once it is connected.
            assertEquals(Collections.singletonList(ReaderTypes.MagneticCardReader), readers.availableReaders());

            // Reads are reported from here on, up to the cancelWaitForAuthorization further down.
            readers.waitForAuthorization();
            b_2.swipe(TRACK1, TRACK2, null);
            await("the card", () -> !events.cards.isEmpty());
            SecureCreditCard card = events.cards.get(0);
            assertEquals("1111", card.getLastFourDigits());
            assertEquals(CardIssuer.VISA, card.getCardIssuer());

            // a name with neither '/' nor a space is still a good read
            b_2.swipe("%B5413330089020011^CARDHOLDER^2512101000000000000000?", ";5413330089020011=25121010000000000000?", null);
            await("the second card", () -> events.cards.size() == 2);
            assertEquals("0011", events.cards.get(1).getLastFourDigits());
            assertEquals("CARDHOLDER", events.cards.get(1).getCardHoldersName().trim());

            // A malformed track 2 with no track 1 is reported as DecodingFailed and never as a
            // card.
            b_2.swipe(null, ";4111x11=2512?", null);
            await("the failed read", () -> !events.failures.isEmpty());
            assertEquals(Collections.singletonList(CardErrors.DecodingFailed), events.failures);

            readers.cancelWaitForAuthorization();
            b_2.swipe(TRACK1, TRACK2, null);
            // Once waiting has been cancelled, the swipe is ignored: after idling, the card count
            // stays at 2.
            SdkTestSupport.idle();
            assertEquals(2, events.cards.size());

            b_2.detach();
            plug(false);
            // The disconnect entry names the reader type but, unlike the connect entry, no
            // connection type.
            assertEquals(Arrays.asList("connected MagneticCardReader AudioJack", "disconnected MagneticCardReader"),
                    events.readers);
            // With no reader present, availableReaders returns null rather than an empty list.
            assertNull(readers.availableReaders());
            assertEquals(0, dropped.readers.size() + dropped.cards.size());

            // pulled out while the jack stays plugged: the library's "not connected" removes it
            b_2.attach("MT-20715");
            plug(true);
            await("the reader again", () -> events.readers.size() == 3);
            // b_2.detach is called between the cancel and a new waitForAuthorization, with no
            // unplug. The fourth entry must still be a disconnect.
            readers.cancelWaitForAuthorization();
            b_2.detach();
            readers.waitForAuthorization();
            SdkTestSupport.idle();
            assertEquals(Arrays.asList("connected MagneticCardReader AudioJack", "disconnected MagneticCardReader",
                    "connected MagneticCardReader AudioJack", "disconnected MagneticCardReader"), events.readers);
            assertNull(readers.availableReaders());
        } finally {
            b_2.detach();
            readers.endMonitoring(ReaderConnectionTypes.AudioJack);
            readers.unregisterCardReaderListener(events);
        }
    }
}
