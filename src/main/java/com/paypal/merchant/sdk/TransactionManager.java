package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;

import java.math.BigDecimal;

/**
 * Each {@link Invoice} represents an exchange of goods (or services) being held by a merchant for which the buyer
 * wishes to make payment. The TransactionManager keeps track of the state of a payment from inception
 * until conclusion. In order to perform a transaction, a TransactionManager works with
 * these three elements:
 *
 * <ol>
 * <li>Invoice configured with the pertinent details of the transaction</li>
 * <li>TransactionController with appropriate concrete implementation</li>
 * <li>TransactionListener implementation for response callbacks</li>
 * </ol>
 */
public interface TransactionManager {

    /**
     * Returns true if a payment is in process.
     */
    boolean isProcessingAPayment();

    /**
     * Separate from isProcessingAPayment, so a transaction can be active without a payment being
     * in process.
     */
    boolean hasActiveTransaction();


    /**
     * Error codes carried in the PPError handed to payment response handlers. Success is a member,
     * so a PPError does not by itself mean failure.
     */
    enum PaymentErrors {
        Success,
        NotYetImplemented,
        NetworkTimeout,
        TimeoutWaitingForSwipe,
        Retrying,
        PaymentDeclined,
        NoDeviceForCardPresentPayment,
        NoPaymentInfoPresent,
        BadUserCredentials,
        EmptyShoppingCart,
        ServerError,
        NetworkError,
        BadConfiguration,
        InvalidOperation,
        InvalidInvoiceDetail,
        Unknown
    }

    /**
     * Returned directly by cancelPayment, not through a handler.
     */
    enum CancelPaymentErrors {
        Success,
        IllegalState
    }

    /**
     * Error codes for both sendReceipt overloads.
     */
    enum SendReceiptErrors {
        Success,
        BadConfiguration,
        Failure,
        Unknown
    }

    /**
     * Chooses the payment path for the authorizePayment overload that takes a PaymentType.
     */
    enum PaymentType {
        CardReader,
        UnencryptedCreditCard,
        Cash,
        Cheque,
        CheckedInPayment
    }

    /**
     * Delivered to the authorizePayment and finalizePayment success callbacks.
     */
    interface PaymentResponse {
        TransactionRecord getTransactionRecord();

    }

    /**
     * Adds an authorization code to the plain payment response.
     */
    interface ChipAndPinAuthResponse extends PaymentResponse {
        String getAuthCode();
    }

    /**
     * Adds a TransactionListener to the collection of listeners that will receive callbacks.
     * Any listener that is added should be removed again.
     *
     * @param oListener the listener
     */
    void registerListener(TransactionListener oListener);

    /**
     * Unregisters a listener from the list of listeners registered.
     *
     * @param oListener The object to be removed
     */
    void unregisterListener(TransactionListener oListener);


    /**
     * Sets the invoice this manager tracks; getActiveInvoice reads it back.
     */
    void setActiveInvoice(Invoice invoiceForManagedTransaction);

    /**
     * Starts a payment on an invoice the caller built, where the other overloads return the
     * invoice they use.
     */
    void beginPayment(Invoice invoiceForManagedTransaction);

    /**
     * Pairs with setCardData; hasCardData reports whether any is held.
     */
    SecureCreditCard getCardData();

    void setCardData(SecureCreditCard secureCreditCard);

    /**
     * Reports the outcome synchronously; IllegalState is the only failure code.
     */
    PPError<CancelPaymentErrors> cancelPayment();

    /**
     * Begins a payment for the given amount.
     *
     * @return the Invoice used for the payment.
     */
    Invoice beginPayment(BigDecimal invoiceAmount);

    /**
     * Starts a payment without an amount and returns the invoice used.
     */
    Invoice beginPayment();



    /**
     * Authorizes a payment of the given type.
     */
    void authorizePayment(PaymentType paymentType, TransactionController controller,
                          DefaultResponseHandler<PaymentResponse,PPError<PaymentErrors>> responseHandler);

    /**
     * Authorizes with card data passed in directly rather than chosen by PaymentType.
     */
    void authorizePayment(SecureCreditCard cardData, TransactionController controller,
                          DefaultResponseHandler<PaymentResponse,PPError<PaymentErrors>> responseHandler);

    /**
     * Authorizes against a checked-in client.
     */
    void authorizePayment(CheckedInClient client, TransactionController controller,
                          DefaultResponseHandler<PaymentResponse,PPError<PaymentErrors>> responseHandler);

    /**
     * Processes the refund for the previously successful transaction.
     *
     * @param transRec  {@link com.paypal.merchant.sdk.domain.TransactionRecord} previously obtained that has the details for
     * the original transaction.
     * @param refundAmount BigDecimal required for this process.
     * @param responseHandler handler for the callbacks for this method
     */

    void doRefund(TransactionRecord transRec, BigDecimal refundAmount,
                  DefaultResponseHandler<TransactionRecord, PPError<PPError.BasicErrors>> responseHandler);

    /**
     * Checks if the given card is eligible for refund.
     * @param cardToRefund secure credit card object used in the transaction.
     * @param transRec transaction record for the transaction that needs to be refunded
     * @param responseHandler handler for the callbacks for this method
     */

    void checkRefundEligibility(SecureCreditCard cardToRefund,TransactionRecord transRec,
                       DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> responseHandler);

    /**
     * Initiates the final payment call for a transaction that was completed earlier,
     * normally after an <code>authorizePayment</code> method.
     *
     * @param transactionRecord the TransactionRecord of the payment that has already taken place.
     * @param signature  Bitmap  of the signature for this transaction. Pass
     *                   null if not required.
     * @param responseHandler a {@link com.paypal.merchant.sdk.domain.DefaultResponseHandler} that determines
     *                        what callbacks will be performed as a result of this method.
     */
    void finalizePayment(TransactionRecord transactionRecord, Bitmap signature,
                         DefaultResponseHandler<PaymentResponse, PPError<PaymentErrors>> responseHandler);

    /**
     * Sends a receipt for the given transaction to the customer.
     *
     * @param transactionRecord TransactionRecord that has been generated after
     *                          completion of a valid transaction.
     * @param customerEmailAddr      the email address where the receipt should be sent.
     * @param responseHandler          a {@link com.paypal.merchant.sdk.domain.DefaultResponseHandler} that determines
     *                                 what callbacks will be performed as a result of this method.
     */
    void sendReceipt(TransactionRecord transactionRecord, String customerEmailAddr,
                     DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> responseHandler);

    /**
     * Sends to an email address or a phone number, as the other form does, and takes an Invoice
     * instead of a TransactionRecord.
     */
    void sendReceipt(Invoice invoiceRecord, String contactInfo,
                     DefaultResponseHandler<Boolean, PPError<SendReceiptErrors>> responseHandler);


    /**
     * Pairs with reconstructTransactionRecord, which takes this string form back.
     */
    String serializeTransactionRecord(TransactionRecord transactionRecord);


    TransactionRecord reconstructTransactionRecord(String serializedTxRecord);

    /**
     * toggles the current status of the CardReaderMonitor
     */
    void setCardReaderMonitor(boolean on);

    /**
     * toggles whether the sdk should ignore or use readers when initiating a transaction
     */
    void setIgnoreHardwareReaders(boolean ignoreHardwareReaders);

    /**
     * Retrieves the current setting for whether hardware readers will be ignored
     */
    boolean getIgnoreHardwareReaders();

    Invoice getActiveInvoice();

    boolean hasCardData();



}
