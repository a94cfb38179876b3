/*
 * Tests how the TransactionManager's state and events follow a sale. It checks which events a
 * registered listener hears, when hasActiveTransaction and isProcessingAPayment change, what
 * cancelPayment clears, and that answers arriving for a canceled sale are dropped. The manager is
 * shared across tests, so tests cancel first or begin a fresh sale before asserting. Each step
 * that queues work on the main looper is followed by idle() or an Answer wait before its effects
 * are checked.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.TransactionListener;
import com.paypal.merchant.sdk.TransactionListener.PaymentEventType;
import com.paypal.merchant.sdk.TransactionManager.CancelPaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.PaymentType;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.paypal.merchant.sdk.internal.PaymentTakeTest.keyed;
import static com.paypal.merchant.sdk.internal.PaymentTakeTest.pay;
import static com.paypal.merchant.sdk.internal.PaymentTakeTest.tm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The payment events, the manager's state and its toggles; the state after cancel. */
@RunWith(RobolectricTestRunner.class)
public class PaymentStateTest {

    /**
     * Keeps event types in the order heard. It is read only after idle() or get() has run the
     * queued deliveries.
     */
    static class Events implements TransactionListener {
        final List<PaymentEventType> types = new ArrayList<>();

        @Override
        public void onPaymentEvent(PaymentEvent paymentEvent) {
            types.add(paymentEvent.getEventType());
        }
    }

    @Test
    public void listenerHearsTheSaleAndTheStateFollowsIt() {
        SdkTestSupport.loginOAuth();
        // Clears any sale an earlier test left and runs the resulting events before the listener
        // is registered, so those events are not recorded.
        tm().cancelPayment();
        SdkTestSupport.idle();
        Events events = new Events();
        tm().registerListener(events);
        try {
            Invoice invoice = tm().beginPayment(new BigDecimal("5.00"));
            SdkTestSupport.idle();
            // Beginning a sale with an amount is heard as exactly one event, GettingPaymentInfo.
            // The sale is now active but not yet processing.
            assertEquals(Arrays.asList(PaymentEventType.GettingPaymentInfo), events.types);
            assertTrue(tm().hasActiveTransaction());
            assertFalse(tm().isProcessingAPayment());

            Answer<PaymentResponse, PPError<PaymentErrors>> answer = new Answer<>();
            tm().authorizePayment(keyed("4111111111111111"), null, answer);
            // authorizePayment marks the sale as processing at once, before any answer, and cancel
            // is refused with IllegalState for as long as that lasts.
            assertTrue(tm().isProcessingAPayment());
            assertEquals(CancelPaymentErrors.IllegalState, tm().cancelPayment().getErrorCode());
            answer.get();
            assertFalse(tm().isProcessingAPayment());
            // Once answered, the sale is neither processing nor active, yet getActiveInvoice still
            // returns the same invoice object.
            assertFalse(tm().hasActiveTransaction());
            assertEquals(PaymentEventType.ProcessingPayment, events.types.get(1));
            assertEquals(PaymentEventType.Idle, events.types.get(events.types.size() - 1));
            assertSame(invoice, tm().getActiveInvoice());
        } finally {
            tm().unregisterListener(events);
        }
        // After unregisterListener, a new beginPayment must add nothing to the recorded events.
        int heard = events.types.size();
        tm().beginPayment();
        SdkTestSupport.idle();
        assertEquals(heard, events.types.size());
    }

    @Test
    public void cardDataAndTheActiveInvoiceAreKeptUntilCancel() {
        SdkTestSupport.loginOAuth();
        // Cancel succeeds even with nothing active, so it also works as a reset.
        assertEquals(CancelPaymentErrors.Success, tm().cancelPayment().getErrorCode());
        assertNull(tm().getActiveInvoice());

        // an invoice can be made active while none is
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(new BigDecimal("2.00"));
        tm().setActiveInvoice(invoice);
        assertSame(invoice, tm().getActiveInvoice());
        SecureCreditCard card = keyed("4111111111111111");
        // setCardData keeps the very card object, and cancelPayment drops it together with the
        // invoice.
        tm().setCardData(card);
        assertTrue(tm().hasCardData());
        assertSame(card, tm().getCardData());

        assertEquals(CancelPaymentErrors.Success, tm().cancelPayment().getErrorCode());
        assertNull(tm().getActiveInvoice());
        assertFalse(tm().hasCardData());
        assertFalse(tm().hasActiveTransaction());
        // after cancel nothing can be paid until a new sale begins
        assertEquals(PaymentErrors.BadConfiguration, pay(PaymentType.Cash).getError().getErrorCode());
        tm().beginPayment();
        assertEquals(PaymentErrors.EmptyShoppingCart, pay(keyed("4111111111111111"), null).getError().getErrorCode());
    }

    @Test
    public void answersThatArriveAfterCancelChangeNothing() {
        SdkTestSupport.loginOAuth();
        // a sale with a controller is canceled while its invoice is being saved; the next sale is paid
        tm().beginPayment(new BigDecimal("4.00"));
        // If controller.preInvoice is still null at the end, the controller's callback for the
        // canceled sale never ran.
        PaymentTakeTest.Controller controller = new PaymentTakeTest.Controller();
        Answer<PaymentResponse, PPError<PaymentErrors>> canceled = new Answer<>();
        tm().authorizePayment(keyed("4111111111111111"), controller, canceled);
        assertEquals(CancelPaymentErrors.Success, tm().cancelPayment().getErrorCode());
        Invoice next = tm().beginPayment(new BigDecimal("6.00"));
        TransactionRecord sale = pay(keyed("4111111111111111"), null).get().getTransactionRecord();
        // The next sale is paid against its own invoice, and the canceled sale's handler is never
        // called.
        assertEquals(next.getId(), sale.getPayPalInvoiceId());
        assertNull(controller.preInvoice);
        assertFalse(canceled.done);

        // the server refuses a finalize that was left when the sale was canceled
        SdkTestSupport.loginOAuth("expired-token");
        Answer<PaymentResponse, PPError<PaymentErrors>> finalize = new Answer<>();
        tm().finalizePayment(sale, null, finalize);
        // A new sale is begun and canceled after the finalize was sent, so the failure arrives
        // when no sale is active.
        tm().beginPayment();
        assertEquals(CancelPaymentErrors.Success, tm().cancelPayment().getErrorCode());
        // The SDK's "Finalize Payment failed" log line shows the failed answer has arrived. One
        // more idle runs anything it posted, and the handler must still be uncalled.
        assertTrue(SdkTestSupport.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Finalize Payment failed"))));
        SdkTestSupport.idle();
        assertFalse(finalize.done);
    }
}
