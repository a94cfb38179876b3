/*
 * Saves, sends, cancels and loads invoices through the PaymentServer under both logins, and checks
 * that an invoice loaded by id matches what was saved. Saving is asynchronous and goes through
 * save(), which waits for the handler; loading goes through load(), which waits until the invoice
 * number is filled in. Which operations work depends on the login: OAuth can save and load, while
 * send and cancel also need the GM adapter. The tests also check how failures reach the caller:
 * through the handler, or as a thrown exception.
 */
package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import standin.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Invoice save, send, cancel and load by id against the stand-in server, under OAuth (the app's own
 * Credentials) and the GMAdapter (GmapiCredentials).
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceServerTest {

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    /**
     * Compares by value, so amounts sent to the server and read back with a different scale still
     * match.
     */
    private static void assertAmount(BigDecimal expected, BigDecimal actual) {
        assertEquals("expected " + expected + " but was " + actual, 0, expected.compareTo(actual));
    }

    /** Two taxed widgets and one untaxed tea, with the buyer's e-mail. */
    private static InvoiceImpl newInvoice() {
        // Subtotal 2 × 10.00 + 2.50 = 22.50, with tax only on the widgets.
        Invoice invoice = DomainFactory.newEmptyInvoice();
        invoice.addItem(DomainFactory.newInvoiceItem("Widget", "W1", d("10.00"), DomainFactory.newTaxRate("Tax", d("0.08"))), 2);
        invoice.addItem(DomainFactory.newInvoiceItem("Tea", "T1", d("2.50")), 1);
        invoice.setBuyerInfo(DomainFactory.newBuyerInfoBuilder().setEmail("buyer@buyer.example").build());
        return (InvoiceImpl) invoice;
    }

    private static Answer<Boolean, PPError<PPError.BasicErrors>> save(Invoice invoice) {
        Answer<Boolean, PPError<PPError.BasicErrors>> answer = new Answer<>();
        invoice.save(answer);
        // Waits for the save to answer so the caller can read the id and invoice number that came
        // back.
        answer.await();
        return answer;
    }

    private static InvoiceImpl load(String id) {
        // newInvoiceFromId returns at once and fills the invoice in the background; the invoice
        // number is the sign that the fill has finished.
        final InvoiceImpl loaded = (InvoiceImpl) DomainFactory.newInvoiceFromId(id);
        assertTrue("the invoice was not filled", SdkTestSupport.idleUntil(() -> loaded.getInvoiceNumber() != null));
        return loaded;
    }

    /** The loaded invoice has the saved one's seller, items, quantities, prices, tax rates, ids and buyer. */
    private static void assertSameInvoice(InvoiceImpl saved, InvoiceImpl loaded) {
        assertEquals(saved.getId(), loaded.getId());
        assertEquals(saved.getInvoiceNumber(), loaded.getInvoiceNumber());
        assertEquals(PaymentServer.MERCHANT_EMAIL, loaded.getSeller().getEmail());
        assertEquals("buyer@buyer.example", loaded.getBuyerEmail());
        assertEquals(PaymentTerms.DUE_ON_RECEIPT, loaded.getPaymentTerms());
        assertEquals(2, loaded.getItems().size());
        assertEquals(saved.getTotalOfAllQuantities(), loaded.getTotalOfAllQuantities());
        for (InvoiceItem item : loaded.getItems()) {
            // Loaded items have no inventory id, so they are matched to the saved ones by name.
            InvoiceItem original = saved.getItemById(item.getName().equals("Widget") ? "W1" : "T1");
            assertAmount(original.getPrice(), item.getPrice());
            assertEquals(saved.getQuantityForItem(original), loaded.getQuantityForItem(item));
            // Both items in newInvoice have a tax rate, so getTaxRate is not null here.
            assertAmount(original.getTaxRate().getRate(), item.getTaxRate().getRate());
        }
        assertAmount(saved.getTaxAmount(), loaded.getTaxAmount());
        assertAmount(saved.getGrandTotal(), loaded.getGrandTotal());
    }

    @Test
    public void saveUpdateAndLoadUnderOAuth() {
        SdkTestSupport.loginOAuth();
        InvoiceImpl invoice = newInvoice();
        invoice.setCashierId("cashier-7");
        invoice.setReferrerCode("ref-1");
        invoice.getItemById("W1").setDescription("Blue widget");
        assertTrue(save(invoice).get());
        String id = invoice.getId();
        assertNotNull(id);
        assertNotNull(invoice.getInvoiceNumber());

        // with an id the invoice is updated in place (PUT), not created again
        invoice.addItem(invoice.getItemById("T1"), 1);
        assertTrue(save(invoice).get());
        // The invoice already had an id, so the second save updates it and the id stays the same.
        assertEquals(id, invoice.getId());

        InvoiceImpl loaded = load(id);
        assertSameInvoice(invoice, loaded);
        assertEquals("cashier-7", loaded.getCashierId());
        assertEquals("ref-1", loaded.getReferrerCode());
        // a taxed item keeps its description
        for (InvoiceItem item : loaded.getItems()) {
            if (item.getName().equals("Widget")) {
                assertEquals("Blue widget", item.getDescription());
            }
        }
    }

    @Test
    public void loadedItemsKeepTheirOwnQuantities() {
        SdkTestSupport.loginOAuth();
        Invoice invoice = DomainFactory.newEmptyInvoice();
        invoice.addItem(DomainFactory.newInvoiceItem("Coffee", "C1", d("3.00")), 2);
        invoice.addItem(DomainFactory.newInvoiceItem("Tea", "T1", d("3.00")), 1);
        invoice.addItem(DomainFactory.newInvoiceItem("Cake", "K1", d("4.00")), 1);
        assertTrue(save(invoice).get());

        // loaded items carry no inventory id: two at the same price stay apart, and items at
        // different prices can be added to again
        InvoiceImpl loaded = load(invoice.getId());
        assertEquals(3, loaded.getItems().size());
        assertEquals(4, loaded.getTotalOfAllQuantities());
        assertAmount(d("13.00"), loaded.getSubTotal());
        for (InvoiceItem item : loaded.getItems()) {
            // Adding each loaded item once more raises its own line: 7 units, with 13.00 + 3.00 +
            // 3.00 + 4.00 = 23.00.
            loaded.addItem(item, 1);
        }
        assertEquals(7, loaded.getTotalOfAllQuantities());
        assertAmount(d("23.00"), loaded.getSubTotal());
    }

    @Test
    public void sendAndCancelAreNotSupportedUnderOAuth() {
        SdkTestSupport.loginOAuth();
        InvoiceImpl invoice = newInvoice();
        assertTrue(save(invoice).get());

        Answer<Boolean, PPError<PPError.BasicErrors>> sent = new Answer<>();
        invoice.send(sent);
        // Under OAuth, send reports its failure through the handler, with detail code -1.
        assertEquals(PPError.BasicErrors.Failure, sent.getError().getErrorCode());
        assertEquals("-1", sent.getError().getDetailErrorCode());

        try {
            // Cancel, by contrast, throws ErrorResponseException from the call itself instead of
            // answering the handler.
            invoice.cancel(new Answer<Boolean, PPError<PPError.BasicErrors>>());
            fail("cancel should throw under OAuth");
        } catch (ErrorResponseException e) {
            assertEquals("01045", e.getErrorCode());
        }
    }

    @Test
    public void saveSendCancelAndLoadUnderGmAdapter() {
        SdkTestSupport.loginGmapi();
        InvoiceImpl invoice = newInvoice();
        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, d("10")));
        assertTrue(save(invoice).get());
        String id = invoice.getId();
        // GM adapter ids are five groups of four capital letters or digits joined by hyphens.
        assertTrue(id, id.matches("^[A-Z0-9]{4}(-[A-Z0-9]{4}){4}$"));

        // Raising the widgets to 3 before the second save checks that the update carries new
        // quantities, not just the same id.
        invoice.setQuantityForItem(invoice.getItemById("W1"), 3);
        assertTrue(save(invoice).get());
        assertEquals(id, invoice.getId());

        Answer<Boolean, PPError<PPError.BasicErrors>> sent = new Answer<>();
        invoice.send(sent);
        assertTrue(sent.get());
        // Sending sets an invoice URL that contains the id.
        assertTrue(invoice.getInvoiceUrl(), invoice.getInvoiceUrl().contains(id));

        // the loaded invoice keeps its id (a later save updates it) and reads the server's status
        InvoiceImpl loaded = load(id);
        assertEquals(InvoiceImpl.Status.SENT, loaded.getStatus());
        // Copies the discount across before comparing, so assertSameInvoice's tax and total checks
        // compare like with like.
        loaded.setDiscount(invoice.getDiscount());
        assertSameInvoice(invoice, loaded);

        Answer<Boolean, PPError<PPError.BasicErrors>> canceled = new Answer<>();
        // Cancels the original instance; loading again shows the server's status is now CANCELED.
        invoice.cancel(canceled);
        assertTrue(canceled.get());
        assertEquals(InvoiceImpl.Status.CANCELED, load(id).getStatus());
    }

    @Test
    public void failuresReachTheHandler() {
        SdkTestSupport.loginOAuth();
        // loading an unknown invoice reports the server's error, not success
        InvoiceImpl missing = new InvoiceImpl();
        missing.setInvoiceId("NO-SUCH-INVOICE");
        Answer<Boolean, PPError<PPError.BasicErrors>> fetched = new Answer<>();
        // Fetching an unknown id answers the handler with Failure instead of success.
        missing.fetchInvoice(fetched);
        assertEquals(PPError.BasicErrors.Failure, fetched.getError().getErrorCode());

        SdkTestSupport.loginGmapi();
        Answer<Boolean, PPError<PPError.BasicErrors>> sent = new Answer<>();
        // Sending the same unknown invoice under the GM adapter also fails through the handler.
        missing.send(sent);
        assertEquals(PPError.BasicErrors.Failure, sent.getError().getErrorCode());

        // the status labels the SDK itself sends are read back
        assertEquals(InvoiceImpl.Status.PARTIAL_REFUNDED, InvoiceImpl.Status.fromString("PartiallyRefunded"));
        assertEquals(InvoiceImpl.Status.MARKED_AS_PAID, InvoiceImpl.Status.fromString("MARKED_AS_PAID"));
    }
}
