/*
 * Drives the SDK's transaction manager through whole sales and checks what each kind of payment
 * leaves behind: keyed and swiped cards, cash, cheque and a checked-in customer's tab. Most tests
 * log in through SdkTestSupport, open a sale with beginPayment, then pay it with one of the pay
 * helpers, which block until the response handler answers. Each payment must follow a
 * beginPayment: after a refusal the tests call beginPayment again with the same invoice to reopen
 * it. The transaction manager is one shared object across tests, so tests that change its reader
 * flags or login put them back in finally blocks.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.CardReaderListener.ReaderConnectionTypes;
import com.paypal.merchant.sdk.CardReaderManager;
import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.ReaderTestSupport;
import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.TransactionController;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.PaymentType;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.ManualEntryCardData;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.readers.magtek.RoamSwiper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import standin.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Taking a payment by keyed card, reader card, cash, cheque and tab; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTakeTest {

    /**
     * Shorthand for the SDK-wide transaction manager; every call here acts on the same object, so
     * the state one test leaves is what the next call sees.
     */
    static TransactionManager tm() {
        return PayPalHereSDK.getTransactionManager();
    }

    /**
     * Builds a keyed card with expiry 12/2030 and a CVV, so only the number changes between calls;
     * the number alone decides whether the server approves or declines.
     */
    static ManualEntryCardData keyed(String number) {
        ManualEntryCardData card = DomainFactory.newManualEntryCardData(number, "12", "2030");
        card.setCVVNumber("123");
        return card;
    }

    /**
     * Authorizes the open sale with the card and waits for the handler, so the caller can read
     * get() or getError() straight away. A null controller means no callbacks before or after
     * authorization.
     */
    static Answer<PaymentResponse, PPError<PaymentErrors>> pay(SecureCreditCard card, TransactionController controller) {
        Answer<PaymentResponse, PPError<PaymentErrors>> answer = new Answer<>();
        tm().authorizePayment(card, controller, answer);
        answer.await();
        return answer;
    }

    /**
     * Pays the open sale by payment type with no controller. For CardReader this uses whatever
     * card the reader has already delivered to the transaction manager.
     */
    static Answer<PaymentResponse, PPError<PaymentErrors>> pay(PaymentType type) {
        Answer<PaymentResponse, PPError<PaymentErrors>> answer = new Answer<>();
        tm().authorizePayment(type, null, answer);
        answer.await();
        return answer;
    }

    /** Begins a sale of the amount and pays it with a valid keyed card; returns the record. */
    static TransactionRecord keyedSale(String amount) {
        // Opens a new sale rather than reusing an invoice, then pays it with the number the other
        // tests treat as valid.
        tm().beginPayment(new BigDecimal(amount));
        return pay(keyed("4111111111111111"), null).get().getTransactionRecord();
    }

    /** Keeps what the SDK hands the controller; returns the signature it is given. */
    static class Controller implements TransactionController {
        /**
         * The invoice and id from onPreAuthorize; the first test compares them with what
         * beginPayment returned.
         */
        Invoice preInvoice;
        String preInvoiceId;
        /**
         * Boxed so that null means the callback never ran, as distinct from false.
         */
        Boolean approved;
        Boolean signatureRequired;
        /**
         * Handed back to the SDK from onPostAuthorize; it stays null unless a test sets it, in
         * which case no signature is returned.
         */
        Bitmap signature;

        @Override
        public TransactionControlAction onPreAuthorize(Invoice invoice, String invoiceId) {
            preInvoice = invoice;
            preInvoiceId = invoiceId;
            // CONTINUE lets the authorization go ahead; the tests never stop a payment here.
            return TransactionControlAction.CONTINUE;
        }

        @Override
        public Bitmap onPostAuthorize(boolean wasApproved, boolean signatureRequired) {
            this.approved = wasApproved;
            this.signatureRequired = signatureRequired;
            return signature;
        }
    }

    @Test
    public void keyedCardPaysAndTheControllerIsAskedBeforeAndAfter() {
        PaymentServer server = SdkTestSupport.start();
        SdkTestSupport.loginOAuth();
        Invoice invoice = tm().beginPayment(new BigDecimal("12.50"));
        Controller controller = new Controller();
        controller.signature = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

        // the handler hears the sale, then the finalize (whose record holds only the transaction id): keep the first
        Answer<PaymentResponse, PPError<PaymentErrors>> answer = new Answer<>();
        // Only the first record is kept, because the second response carries a record holding
        // nothing but the transaction id.
        List<TransactionRecord> records = new ArrayList<>();
        ManualEntryCardData card = keyed("4111111111111111");
        card.setPostalCode("95131");
        tm().authorizePayment(card, controller, new DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>>() {
            @Override
            public void onSuccess(PaymentResponse response) {
                records.add(response.getTransactionRecord());
                answer.onSuccess(response);
            }

            @Override
            public void onError(PPError<PaymentErrors> error) {
                answer.onError(error);
            }
        });
        // Blocks until the first answer arrives; the finalize response comes later and replaces
        // answer.value.
        answer.get();
        // The sale's record, taken from the list rather than from answer.value, which the finalize
        // will overwrite.
        TransactionRecord record = records.get(0);

        assertFalse(record.getTransactionId().isEmpty());
        assertEquals(invoice.getId(), record.getPayPalInvoiceId());
        assertEquals("95131", record.getSecureCreditCard().getPostalCode());
        assertSame(invoice, controller.preInvoice);
        assertEquals(invoice.getId(), controller.preInvoiceId);
        assertTrue(controller.approved);
        // No signature was required, yet the controller's bitmap is still sent to the server, as
        // the last assertions check.
        assertFalse(controller.signatureRequired);
        // the signature the controller gave goes to the server with a finalize, whose record follows
        assertTrue(SdkTestSupport.idleUntil(() -> answer.value.getTransactionRecord() != record));
        // The finalize record names the same transaction as the sale record.
        assertEquals(record.getTransactionId(), answer.value.getTransactionRecord().getTransactionId());
        assertNotNull(server.lastSignature());
    }

    @Test
    public void readerCardFromAFakeSwipePays() throws Exception {
        CardReaderManager readers = ReaderTestSupport.readers();
        // Clears any sale an earlier test left open, so the first beginPayment below starts from
        // nothing.
        tm().cancelPayment();
        // The serial matches the one in the track data, so the swipe below comes from the attached
        // reader.
        RoamSwiper.attach("RP350-1");
        readers.beginMonitoring(ReaderConnectionTypes.AudioJack);
        ReaderTestSupport.plug(true);
        // The same track data serves two paths: RoamSwiper.swipe sends the raw tracks through the
        // reader, while emitFakeSwipe hands the manager an already-built card.
        JSONObject tracks = new JSONObject().put("type", "ROAM").put("ksn", "FFFF9876543210E00001").put("serial", "RP350-1")
            .put("track1", "%B4111111111111111^DOE/JANE^30121010000000000000?")
            .put("track2", ";4111111111111111=30121010000000000000?");
        SecureCreditCard card = DomainFactory.newSecureCreditCard(tracks, SecureCreditCard.DataSourceType.ROAM, "4111111111111111");
        try {
            // without the card reader monitor a sale does not ask the reader for a card
            tm().setCardReaderMonitor(false);
            tm().beginPayment(new BigDecimal("8.00"));
            // With the monitor off, the swipe through the reader must not turn into card data for
            // the sale.
            RoamSwiper.swipe(tracks.getString("track1"), tracks.getString("track2"));
            SdkTestSupport.idle();
            assertFalse(tm().hasCardData());
            tm().setCardReaderMonitor(true);
            // The monitor is switched back on and the unpaid sale cancelled before the next part
            // opens a new one.
            tm().cancelPayment();

            // while the SDK ignores hardware readers the swipe does not reach the payment
            tm().setIgnoreHardwareReaders(true);
            tm().beginPayment(new BigDecimal("8.00"));
            readers.emitFakeSwipe(card);
            SdkTestSupport.idle();
            assertFalse(tm().hasCardData());
            // With hardware readers ignored, paying by CardReader has no card to use and is
            // refused as a bad configuration rather than sent.
            assertEquals(PaymentErrors.BadConfiguration, pay(PaymentType.CardReader).getError().getErrorCode());

            tm().setIgnoreHardwareReaders(false);
            // Both flags are back to their defaults, so the same fake swipe now reaches the sale.
            Invoice invoice = tm().beginPayment(new BigDecimal("8.00"));
            readers.emitFakeSwipe(card);
            SdkTestSupport.idle();
            assertTrue(tm().hasCardData());
            TransactionRecord record = pay(PaymentType.CardReader).get().getTransactionRecord();
            assertEquals(invoice.getId(), record.getPayPalInvoiceId());
            // the record keeps a whole copy of the card
            assertEquals("ROAM", record.getSecureCreditCard().getSecureData().getString("type"));
            assertEquals("4111111111111111", record.getSecureCreditCard().getRawCardNumber());
        } finally {
            tm().setCardReaderMonitor(true);
            tm().setIgnoreHardwareReaders(false);
            RoamSwiper.attach(null);
            ReaderTestSupport.plug(false);
            readers.endMonitoring(ReaderConnectionTypes.AudioJack);
        }
    }

    @Test
    public void cashAndChequePayUnderGmapiAndAreUnsupportedUnderOAuth() {
        // Cash and cheque are only accepted after a GMAPI login; the OAuth part below shows the
        // refusal.
        SdkTestSupport.loginGmapi();
        for (PaymentType type : new PaymentType[] {PaymentType.Cash, PaymentType.Cheque}) {
            Invoice invoice = tm().beginPayment(new BigDecimal("4.25"));
            TransactionRecord record = pay(type).get().getTransactionRecord();
            assertEquals(invoice.getId(), record.getPayPalInvoiceId());
            // A successful cash or cheque payment closes the transaction, so each pass of the loop
            // has to open its own sale.
            assertFalse(tm().hasActiveTransaction());
        }

        SdkTestSupport.loginOAuth();
        tm().beginPayment(new BigDecimal("4.25"));
        // Under OAuth the same cash payment fails with Unknown, not BadConfiguration.
        assertEquals(PaymentErrors.Unknown, pay(PaymentType.Cash).getError().getErrorCode());
    }

    @Test
    public void checkedInClientPaysTheTabUnderBothAuthMethods() {
        PaymentServer server = SdkTestSupport.start();
        SdkTestSupport.loginOAuth();
        Answer<Merchant, PPError<MerchantErrors>> checkin = new Answer<>();
        PayPalHereSDK.getMerchantManager().checkinMerchant("Tabs open", checkin);
        // The merchant check-in only completes once a location is delivered, so get() on the next
        // line would wait without it.
        SdkTestSupport.deliverLocation(37.77, -122.42);
        String location = checkin.get().getCheckedInMerchant().getLocationId();
        try {
            // Pass 0 pays the tab under OAuth and pass 1 under GMAPI. The customer list is still
            // fetched under OAuth in both passes, because the switch happens after it.
            for (int i = 0; i < 2; i++) {
                String tab = server.checkInCustomer(location, "Customer " + i);
                Answer<List<CheckedInClient>, PPError<MerchantErrors>> clients = new Answer<>();
                PayPalHereSDK.getMerchantManager().getCheckedInClientsList(clients);
                CheckedInClient client = null;
                // Keeps the client whose check-in id matches the tab the server just opened; any
                // other customer in the list is passed over.
                for (CheckedInClient c : clients.get()) {
                    client = tab.equals(c.getCheckInId()) ? c : client;
                }
                if (i == 1) {
                    SdkTestSupport.loginGmapi();
                }
                Invoice invoice = tm().beginPayment(new BigDecimal("6.00"));
                Answer<PaymentResponse, PPError<PaymentErrors>> answer = new Answer<>();
                // Passing the checked-in client as the payment source charges the customer's tab
                // for the open sale.
                tm().authorizePayment(client, null, answer);
                String paid = answer.get().getTransactionRecord().getPayPalInvoiceId();
                assertEquals(invoice.getId(), paid);
            }
        } finally {
            SdkTestSupport.loginOAuth();
            PayPalHereSDK.getMerchantManager().checkoutMerchant(new Answer<Merchant, PPError<MerchantErrors>>());
            SdkTestSupport.idle();
        }
    }

    @Test
    public void cardPaymentsKeepToTheMerchantsLimits() {
        // The limits come from the merchant returned by this login, so the test follows whatever
        // bounds the server sets.
        Merchant merchant = SdkTestSupport.loginOAuth();
        BigDecimal min = merchant.getPaymentLimits().getMinCardChargeAllowed();
        BigDecimal max = merchant.getPaymentLimits().getMaxCardChargeAllowed();

        // One cent below the minimum; for example, a 1.00 minimum gives a sale of 0.99.
        tm().beginPayment(min.subtract(new BigDecimal("0.01")));
        assertEquals(PaymentErrors.BadConfiguration, pay(keyed("4111111111111111"), null).getError().getErrorCode());

        // over the maximum: refused however often it is tried
        Invoice invoice = tm().beginPayment(max.add(BigDecimal.ONE));
        for (int i = 0; i < 3; i++) {
            assertEquals(PaymentErrors.BadConfiguration, pay(keyed("4111111111111111"), null).getError().getErrorCode());
            // Reopens the same invoice after each refusal, because a failed authorization needs a
            // fresh beginPayment before the next attempt.
            tm().beginPayment(invoice);
        }
    }

    @Test
    public void printedCardShowsNoUnencryptedNumber() throws Exception {
        // The card holds only encrypted track data; the raw number is passed separately, and
        // toString must not print it.
        JSONObject encrypted = new JSONObject().put("type", "ROAM").put("ksn", "FFFF9876543210E00003").put("track2", "8C41F0A29B");
        SecureCreditCard card = DomainFactory.newSecureCreditCard(encrypted, SecureCreditCard.DataSourceType.ROAM, "4111111111111111");
        assertFalse(card.toString().contains("4111111111111111"));
    }

    @Test
    public void cardChecksAndADeclineLeaveTheSaleOpenForAnotherCard() {
        SdkTestSupport.loginOAuth();
        Invoice invoice = tm().beginPayment(new BigDecimal("9.99"));
        // A null card is refused before anything is sent. beginPayment(invoice) then reopens the
        // same sale for the next attempt.
        assertEquals(PaymentErrors.NoPaymentInfoPresent, pay(null, null).getError().getErrorCode());
        tm().beginPayment(invoice);
        // A card with no data, source or number is refused as a bad configuration, a different
        // code from the missing card above.
        SecureCreditCard empty = DomainFactory.newSecureCreditCard(null, SecureCreditCard.DataSourceType.UNKNOWN, null);
        assertEquals(PaymentErrors.BadConfiguration, pay(empty, null).getError().getErrorCode());

        // the server declines a number that fails its check; the controller hears of it
        tm().beginPayment(invoice);
        Controller controller = new Controller();
        // The controller still gets onPostAuthorize for a decline, with wasApproved false.
        assertEquals(PaymentErrors.PaymentDeclined, pay(keyed("4111111111111112"), controller).getError().getErrorCode());
        assertFalse(controller.approved);
        // A decline does not close the sale: the same invoice stays active, so the next card pays
        // it without a new beginPayment.
        assertTrue(tm().hasActiveTransaction());
        assertSame(invoice, tm().getActiveInvoice());

        assertEquals(invoice.getId(), pay(keyed("4111111111111111"), null).get().getTransactionRecord().getPayPalInvoiceId());
    }
}
