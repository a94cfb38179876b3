/*
 * Runs the checkout as a chain of callbacks. onCreate sets up the SDK and signs in, and each
 * step's onSuccess starts the next step: takePayment, then finalizePayment, then refund, then
 * sendReceipt. No step can start before the one before it has succeeded. Every onError goes to
 * fail, which ends the chain. The TransactionManager and the first payment's TransactionRecord are
 * passed down the chain as arguments. The finished flag is the only state read from outside, and
 * ExampleRunner polls it through isFinished.
 */
package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TextView;

import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.TransactionManager;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.domain.shopping.Tip;

import java.math.BigDecimal;

/**
 * A short checkout, as an app would write it: start the SDK, sign in with an OAuth token, build an
 * invoice, take a keyed-card payment, finalize it with a signature, refund part of it and send a
 * receipt. Each step's result is shown on screen and printed.
 */
public class CheckoutActivity extends Activity {
    /**
     * Intent extra keys that ExampleRunner fills. getStringExtra returns null for an absent extra,
     * and that null would then be joined into the server list as text.
     */
    public static final String EXTRA_SERVER_URL = "serverUrl";
    public static final String EXTRA_TOKEN = "token";

    /**
     * This TextView is the whole content view, and show appends one line to it per message.
     */
    private TextView log;
    /**
     * Set once the chain stops, either after the receipt is sent or on any step's failure.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log = new TextView(this);
        setContentView(log);

        // init runs before every other PayPalHereSDK call in this class.
        PayPalHereSDK.init(getApplicationContext(), "example-app");
        // Registers the server URL under the name local, and the next line selects that name.
        PayPalHereSDK.setOptionalServerList("local=" + getIntent().getStringExtra(EXTRA_SERVER_URL));
        PayPalHereSDK.setServerName("local");
        // Prints the server the SDK reports as current, so a wrong selection shows up at once.
        show("SDK " + PayPalHereSDK.getVersionInfo() + " on server " + PayPalHereSDK.getCurrentServer());

        // Made final so the anonymous Credentials can capture it.
        final String token = getIntent().getStringExtra(EXTRA_TOKEN);
        // The credentials hand the token over as OAuth. Sign-in answers with a Merchant or with a
        // PPError whose code is a MerchantErrors value.
        PayPalHereSDK.setCredentials(new Credentials() {
            @Override
            public String getToken() {
                return token;
            }

            @Override
            public AuthMethod getAuthMethod() {
                return AuthMethod.OAUTH;
            }
        }, new DefaultResponseHandler<Merchant, PPError<MerchantManager.MerchantErrors>>() {
            @Override
            public void onSuccess(Merchant merchant) {
                show("Signed in: " + merchant.getEmail());
                // The payment starts only after sign-in has succeeded.
                takePayment();
            }

            @Override
            public void onError(PPError<MerchantManager.MerchantErrors> error) {
                fail("Sign-in", error);
            }
        });
    }

    private void takePayment() {
        // TaxRate treats the rate as a fraction, so 0.08 means 8 percent. Both items below share
        // this one rate.
        TaxRate tax = DomainFactory.newTaxRate("Sales tax", new BigDecimal("0.08"));
        Invoice invoice = DomainFactory.newEmptyInvoice();
        invoice.addItem(DomainFactory.newInvoiceItem("Coffee", "C1", new BigDecimal("3.50"), tax), 2);
        invoice.addItem(DomainFactory.newInvoiceItem("Muffin", "M1", new BigDecimal("2.25"), tax), 1);
        // With Tip.Type.PERCENT the value 10 means ten percent. How the tip is applied is up to
        // Invoice.
        invoice.setTip(new Tip(Tip.Type.PERCENT, new BigDecimal("10")));
        // Prints the totals as the invoice computes them before any payment is made.
        show("Invoice: subtotal " + invoice.getSubTotal() + ", tax " + invoice.getTaxAmount() + ", tip "
                + invoice.getTipAmount() + ", total " + invoice.getGrandTotal());

        // Final because the callbacks pass this same manager on to the later steps.
        final TransactionManager transactions = PayPalHereSDK.getTransactionManager();
        transactions.beginPayment(invoice);
        // The card is keyed in, with the number and expiry passed as strings. Success hands over a
        // PaymentResponse that carries the TransactionRecord.
        transactions.authorizePayment(DomainFactory.newManualEntryCardData("4111111111111111", "12", "2030"), null,
                new DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>>() {
                    @Override
                    public void onSuccess(TransactionManager.PaymentResponse response) {
                        TransactionRecord record = response.getTransactionRecord();
                        show("Paid: transaction " + record.getTransactionId() + ", invoice " + record.getPayPalInvoiceId());
                        // This record of the original payment is the one used for signing,
                        // refunding and the receipt.
                        finalizePayment(transactions, record);
                    }

                    @Override
                    public void onError(PPError<TransactionManager.PaymentErrors> error) {
                        fail("Payment", error);
                    }
                });
    }

    /**
     * drawSignature builds a new bitmap on every call.
     */
    private void finalizePayment(final TransactionManager transactions, final TransactionRecord record) {
        transactions.finalizePayment(record, drawSignature(),
                new DefaultResponseHandler<TransactionManager.PaymentResponse, PPError<TransactionManager.PaymentErrors>>() {
                    @Override
                    public void onSuccess(TransactionManager.PaymentResponse response) {
                        show("Signed: transaction " + response.getTransactionRecord().getTransactionId());
                        // Refunds against the original payment record, not the record in the
                        // signing response.
                        refund(transactions, record);
                    }

                    @Override
                    public void onError(PPError<TransactionManager.PaymentErrors> error) {
                        fail("Signature", error);
                    }
                });
    }

    private void refund(final TransactionManager transactions, final TransactionRecord record) {
        // Refunds 2.00, which is only part of the charged total.
        transactions.doRefund(record, new BigDecimal("2.00"),
                new DefaultResponseHandler<TransactionRecord, PPError<PPError.BasicErrors>>() {
                    @Override
                    public void onSuccess(TransactionRecord refund) {
                        show("Refunded 2.00: refund " + refund.getTransactionId());
                        // The receipt is sent for the original payment. The refund record goes no
                        // further than the line that shows it.
                        sendReceipt(transactions, record);
                    }

                    @Override
                    public void onError(PPError<PPError.BasicErrors> error) {
                        fail("Refund", error);
                    }
                });
    }

    private void sendReceipt(TransactionManager transactions, TransactionRecord record) {
        transactions.sendReceipt(record, "buyer@example.com",
                new DefaultResponseHandler<Boolean, PPError<TransactionManager.SendReceiptErrors>>() {
                    @Override
                    public void onSuccess(Boolean sent) {
                        show("Receipt sent to buyer@example.com: " + sent);
                        // This is the only path that ends the chain with success.
                        finished = true;
                    }

                    @Override
                    public void onError(PPError<TransactionManager.SendReceiptErrors> error) {
                        fail("Receipt", error);
                    }
                });
    }

    /** A customer's signature, as a signature pad would hand it over: strokes on a transparent bitmap. */
    private static Bitmap drawSignature() {
        // ARGB_8888 keeps an alpha channel, and a new bitmap starts with every pixel at zero.
        Bitmap signature = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        Paint pen = new Paint();
        pen.setColor(Color.BLACK);
        pen.setStrokeWidth(4);
        Canvas canvas = new Canvas(signature);
        // Each segment starts where the one before it ended, so the three strokes form one joined
        // zigzag. x runs from 10 to 190 and y from 15 to 65, all inside the 200 by 80 bitmap.
        canvas.drawLine(10, 60, 80, 15, pen);
        canvas.drawLine(80, 15, 120, 65, pen);
        canvas.drawLine(120, 65, 190, 20, pen);
        return signature;
    }

    private void fail(String step, PPError<?> error) {
        // Shows the error code with its detailed message, prefixed by the step name.
        show(step + " failed: " + error.getErrorCode() + " " + error.getDetailedMessage());
        // A failure also sets finished, so the runner stops waiting as soon as any step fails.
        finished = true;
    }

    private void show(String line) {
        log.append(line + "\n");
        // Also printed to standard output, so the lines reach the test log under Robolectric.
        System.out.println(line);
    }

    /**
     * Polled by ExampleRunner between runs of the main looper.
     */
    public boolean isFinished() {
        return finished;
    }
}
