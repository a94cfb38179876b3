/*
 * Tests what follows a paid sale: finalizing with a signature image, refunds and refund
 * eligibility under OAuth and GMAdapter logins, receipts, and a record that is serialized and
 * rebuilt. Each test logs in through SdkTestSupport and makes a sale with PaymentTakeTest's
 * helpers. It then calls one of the static wrappers here, which give the TransactionManager an
 * Answer and idle until it is called. Most wrappers return the Answer itself so a test can check
 * either outcome; finalizePayment fails on error.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.TransactionManager.PaymentErrors;
import com.paypal.merchant.sdk.TransactionManager.PaymentResponse;
import com.paypal.merchant.sdk.TransactionManager.SendReceiptErrors;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PPError.BasicErrors;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.a.request.NVPRefundResponse;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigDecimal;

import standin.PaymentServer;

import static com.paypal.merchant.sdk.internal.PaymentTakeTest.keyedSale;
import static com.paypal.merchant.sdk.internal.PaymentTakeTest.tm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Finalize with a signature, refunds, refund eligibility, receipts, stored records. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAfterSaleTest {

    /**
     * Unlike the other wrappers this one calls get(), so any finalize error fails the test. The
     * record returned is the one inside the PaymentResponse.
     */
    static TransactionRecord finalizePayment(TransactionRecord record, Bitmap signature) {
        Answer<PaymentResponse, PPError<PaymentErrors>> answer = new Answer<>();
        tm().finalizePayment(record, signature, answer);
        return answer.get().getTransactionRecord();
    }

    /**
     * The amount is a decimal string, so a value like "15.01" reaches the SDK as an exact
     * BigDecimal.
     */
    static Answer<TransactionRecord, PPError<BasicErrors>> refund(TransactionRecord record, String amount) {
        Answer<TransactionRecord, PPError<BasicErrors>> answer = new Answer<>();
        tm().doRefund(record, new BigDecimal(amount), answer);
        answer.await();
        return answer;
    }

    static Answer<Boolean, PPError<BasicErrors>> eligibility(TransactionRecord record) {
        Answer<Boolean, PPError<BasicErrors>> answer = new Answer<>();
        // The card is taken from the record, so the check concerns the card the sale was paid
        // with.
        tm().checkRefundEligibility(record.getSecureCreditCard(), record, answer);
        answer.await();
        return answer;
    }

    /**
     * The sendReceipt overload is chosen by runtime type. Anything that is not an Invoice is cast
     * to TransactionRecord, and any other type throws ClassCastException.
     */
    static Answer<Boolean, PPError<SendReceiptErrors>> receipt(Object recordOrInvoice, String to) {
        Answer<Boolean, PPError<SendReceiptErrors>> answer = new Answer<>();
        if (recordOrInvoice instanceof Invoice) {
            tm().sendReceipt((Invoice) recordOrInvoice, to, answer);
        } else {
            tm().sendReceipt((TransactionRecord) recordOrInvoice, to, answer);
        }
        answer.await();
        return answer;
    }

    /**
     * Native graphics mode makes Bitmap drawing and decoding real, so the pixel checks below test
     * actual image content.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void finalizeSendsAnImageOfTheDrawnSignature() {
        PaymentServer server = SdkTestSupport.start();
        SdkTestSupport.loginOAuth();
        TransactionRecord record = keyedSale("15.00");
        // a black stroke on a transparent pad, as a signature view draws it
        Bitmap signature = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        new Canvas(signature).drawRect(20, 30, 180, 50, ink);

        assertEquals(record.getTransactionId(), finalizePayment(record, signature).getTransactionId());

        // The server keeps the bytes of the last signature it received, and decoding them shows
        // the SDK sent a readable image of the same width.
        Bitmap sent = BitmapFactory.decodeByteArray(server.lastSignature(), 0, server.lastSignature().length);
        assertEquals(200, sent.getWidth());
        // Pixel (100,40) lies inside the stroke and must be dark. Pixel (100,10) lies above it and
        // must come out light, so the transparent pad was not sent as black.
        assertTrue(Color.red(sent.getPixel(100, 40)) < 64);
        assertTrue(Color.red(sent.getPixel(100, 10)) > 192);
    }

    @Test
    public void refundUnderOAuthIsRefusedAboveWhatIsLeft() {
        SdkTestSupport.loginOAuth();
        TransactionRecord sale = keyedSale("20.00");
        // A partial refund gets its own transaction id, distinct from the sale's.
        TransactionRecord refund = refund(sale, "5.00").get();
        assertNotNull(refund.getTransactionId());
        assertNotEquals(sale.getTransactionId(), refund.getTransactionId());

        // Worked example: a 20.00 sale minus the 5.00 already refunded leaves 15.00, so 15.01 is
        // one cent over and must fail with Failure.
        assertEquals(BasicErrors.Failure, refund(sale, "15.01").getError().getErrorCode());
    }

    @Test
    public void refundUnderGmapiIsRefusedAboveWhatIsLeft() {
        SdkTestSupport.loginGmapi();
        TransactionRecord sale = keyedSale("20.00");
        // Refunding the whole 20.00 leaves nothing, so even 0.01 is refused.
        TransactionRecord refund = refund(sale, "20.00").get();
        assertNotEquals(sale.getTransactionId(), refund.getTransactionId());

        assertEquals(BasicErrors.Failure, refund(sale, "0.01").getError().getErrorCode());
    }

    @Test
    public void refundAnswersWithNoUsableAuthMethodAndReadsASparseReply() {
        SdkTestSupport.loginOAuth();
        TransactionRecord sale = keyedSale("8.00");
        // These credentials claim AuthMethod.BOTH, and the refund below fails with Failure under
        // them. The handler passed here is never awaited.
        PayPalHereSDK.setCredentials(new Credentials() {
            @Override
            public String getToken() {
                return SdkTestSupport.TOKEN;
            }

            @Override
            public AuthMethod getAuthMethod() {
                return AuthMethod.BOTH;
            }
        }, new Answer<Merchant, PPError<MerchantErrors>>());
        assertEquals(BasicErrors.Failure, refund(sale, "1.00").getError().getErrorCode());

        // an NVP reply without the amounts still records the refund; one with no pairs is a failure
        NVPRefundResponse reply = new NVPRefundResponse();
        // The reply has ACK=Success and REFUNDTRANSACTIONID but no amount fields. It is still a
        // success, and its transaction number is that id.
        reply.setSuccessResponse(new HttpResponseData("ACK=Success&REFUNDTRANSACTIONID=4RF81234&CORRELATIONID=c0ffee".getBytes()));
        assertTrue(reply.isSuccess());
        assertEquals("4RF81234", reply.getTxnNum());
        NVPRefundResponse empty = new NVPRefundResponse();
        empty.setSuccessResponse(new HttpResponseData("{}".getBytes()));
        assertFalse(empty.isSuccess());
    }

    @Test
    public void refundEligibilityAnswersUnderBothAuthMethods() {
        SdkTestSupport.loginGmapi();
        TransactionRecord sale = keyedSale("7.00");
        // The sale is eligible while nothing is refunded; after a full 7.00 refund the same record
        // is not.
        assertTrue(eligibility(sale).get());
        refund(sale, "7.00").get();
        assertFalse(eligibility(sale).get());

        // The same sale under an OAuth login gets NotYetImplemented, so for OAuth only the error
        // path is checked.
        SdkTestSupport.loginOAuth();
        assertEquals(BasicErrors.NotYetImplemented, eligibility(sale).getError().getErrorCode());
    }

    @Test
    public void receiptsGoToAnEmailOrPhoneAndOtherAddressesAreRefused() {
        SdkTestSupport.loginOAuth();
        Invoice invoice = tm().beginPayment(new BigDecimal("3.00"));
        // pay() settles the invoice begun just above, so the sale and the invoice describe the
        // same 3.00 payment. Receipts are sent both by record and by invoice.
        TransactionRecord sale = PaymentTakeTest.pay(PaymentTakeTest.keyed("4111111111111111"), null).get().getTransactionRecord();
        assertTrue(receipt(sale, "buyer@buyer.example").get());
        assertTrue(receipt(invoice, "4085550123").get());

        Answer<Boolean, PPError<SendReceiptErrors>> refused = new Answer<>();
        // An address that is neither an email nor a phone number is refused synchronously. done
        // and error are read without any await or idle.
        tm().sendReceipt(sale, "not an address", refused);
        assertTrue(refused.done);
        assertEquals(SendReceiptErrors.BadConfiguration, refused.error.getErrorCode());

        SdkTestSupport.loginGmapi();
        // Under a GMAdapter login, the same receipt to a valid email fails with Failure.
        assertEquals(SendReceiptErrors.Failure, receipt(sale, "buyer@buyer.example").getError().getErrorCode());
    }

    @Test
    public void reconstructedRecordCanBeFinalizedRefundedAndSent() throws Exception {
        SdkTestSupport.loginOAuth();
        Invoice invoice = tm().beginPayment(new BigDecimal("11.00"));
        // Swiped track data as a ROAM reader supplies it; the card built from it keeps the tracks
        // as its secure data.
        JSONObject tracks = new JSONObject().put("type", "ROAM").put("ksn", "FFFF9876543210E00002").put("serial", "RP350-2")
            .put("track1", "%B5555555555554444^DOE/JOHN^30121010000000000000?")
            .put("track2", ";5555555555554444=30121010000000000000?");
        SecureCreditCard card = DomainFactory.newSecureCreditCard(tracks, SecureCreditCard.DataSourceType.ROAM, null);
        TransactionRecord sale = PaymentTakeTest.pay(card, null).get().getTransactionRecord();

        // The serialized string must carry the transaction id, the invoice id and the card's
        // secure data, which are compared after reconstruction.
        String stored = tm().serializeTransactionRecord(sale);
        assertNotNull(stored);
        TransactionRecord back = tm().reconstructTransactionRecord(stored);
        assertEquals(sale.getTransactionId(), back.getTransactionId());
        assertEquals(invoice.getId(), back.getPayPalInvoiceId());
        assertEquals(tracks.getString("track2"), back.getSecureCreditCard().getSecureData().getString("track2"));

        // Only the rebuilt record is used from here on. Finalizing without a signature, a 1.00
        // refund and a receipt all succeed without the original object.
        assertEquals(sale.getTransactionId(), finalizePayment(back, null).getTransactionId());
        assertNotNull(refund(back, "1.00").get().getTransactionId());
        assertTrue(receipt(back, "buyer@buyer.example").get());
    }
}
