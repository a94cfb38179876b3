/*
 * Runs a full chip payment. A terminal is added with MiuraBond and connected, a payment of 12.50
 * is begun, and a chip card carrying two applications is inserted. The listener's application
 * choices are answered with the first one, and the card read is then authorised and finalised
 * through the transaction manager. Events records each step, so the test can wait on it and also
 * check the exact order of reader events. The finally block removes the card, disconnects and
 * unregisters the listener whatever failed.
 */
package com.paypal.merchant.sdk;

import android.bluetooth.BluetoothAdapter;

import com.paypal.merchant.sdk.CardReaderListener.CardReaderEvents;
import com.paypal.merchant.sdk.ReaderTestSupport.Events;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;
import com.paypal.merchant.sdk.readers.device.miura.MiuraBond;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener.BatteryState;
import com.paypal.merchant.sdk.readers.events.ReaderEventListener.InitState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import static com.paypal.merchant.sdk.ReaderTestSupport.await;
import static com.paypal.merchant.sdk.ReaderTestSupport.connect;
import static com.paypal.merchant.sdk.ReaderTestSupport.disconnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chip payment through the terminal stand-in, with the cardholder choosing
 * between the card's applications, authorised by the stand-in server and approved by the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderChipPaymentTest {

    @Test
    public void chipPaymentWithApplicationChoice() {
        String address = "00:11:22:33:44:07";
        // The keys are SRED_READY, so connecting needs no key injection; uninitialised keys end
        // the setup in an error instead.
        MiuraBond.Terminal terminal = MiuraBond.addTerminal(address, "PayPal 0407")
                .software("0407-5", "M000-OS-5-10", "M000-MPI-1-21").battery(70, BatteryState.ON_BATTERY)
                .keys(InitState.SRED_READY);
        CardReaderManager readers = ReaderTestSupport.readers();
        // the phone is also paired with a device whose name it does not know
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(ReaderTestSupport.device("00:11:22:33:44:70")));
        final Events events = new Events();
        readers.registerCardReaderListener(events);
        try {
            assertNotNull(connect(readers, address).success);
            TransactionManager payments = PayPalHereSDK.getTransactionManager();
            // The payment is begun before the card goes in.
            payments.beginPayment(new BigDecimal("12.50"));
            // Because the card offers two applications, the reader asks the cardholder to choose
            // instead of picking one itself.
            terminal.insertCard(new MiuraBond.ChipCard("5413330089020011",
                    new DecisionItem("A0000000041010", "MASTERCARD"), new DecisionItem("A0000000043060", "MAESTRO")));
            await("the application choice", () -> events.choices != null);
            // The choices keep the card's order, so index 1 is the second application.
            assertEquals("MAESTRO", events.choices.get(1).getApplicationLabel());
            // Choosing index 0 picks the first application, which is why the card read is reported
            // as MASTERCARD.
            readers.providePaymentDecision(events.choices.get(0));
            await("the chip card", () -> !events.cards.isEmpty());
            SecureCreditCard card = events.cards.get(0);
            assertEquals("0011", card.getLastFourDigits());
            assertEquals(CardIssuer.MASTERCARD, card.getCardIssuer());

            Answer<PaymentResponse, PPError<PaymentErrors>> authorized = new Answer<>();
            payments.authorizePayment(TransactionManager.PaymentType.CardReader, null, authorized);
            // The transaction record from authorisation is kept, because finalizePayment needs it.
            TransactionRecord record = authorized.get().getTransactionRecord();
            await("the terminal's answer", () -> events.eventCodes().contains(CardReaderEvents.RequestToApprove));
            // The exact sequence is checked: insertion, the application decision, the PIN steps,
            // and only then the request to approve.
            assertEquals(Arrays.asList(CardReaderEvents.CardInserted, CardReaderEvents.DecisionRequired,
                    CardReaderEvents.NeedPin, CardReaderEvents.PinEntered, CardReaderEvents.PinVerified,
                    CardReaderEvents.RequestToApprove), events.eventCodes());

            Answer<PaymentResponse, PPError<PaymentErrors>> finalized = new Answer<>();
            payments.finalizePayment(record, null, finalized);
            assertNotNull(finalized.get());
        } finally {
            // The card is removed before disconnecting, so the terminal does not keep it into
            // another test.
            terminal.removeCard();
            disconnect(readers, address);
            readers.unregisterCardReaderListener(events);
        }
    }
}
