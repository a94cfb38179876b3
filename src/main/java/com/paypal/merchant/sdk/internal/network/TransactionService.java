package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;

import java.math.BigDecimal;

/**
 * Transaction-based service interface.
 *
 */
public interface TransactionService {

    /**
     * Authorizes a payment using a card token.
     *
     * @param invoice            - The invoice details
     * @param token              - Card token
     * @param callback           - The data callback
     */
    void authorizeToken(InvoiceImpl invoice, String token, ResponseCallback<TransactionRecord> callback);

    /**
     * Authorizes a payment using card details.
     *
     * @param invoice           The invoice details
     * @param creditCard        The credit card holder's details
     * @param callback           - The data callback
     */
    void authorizeCard(InvoiceImpl invoice, SecureCreditCard creditCard, ResponseCallback<TransactionRecord> callback);

    /**
     * Capture a payment
     *
     * @param invoice The invoice details
     * @param callback The data callback
     */
    void capturePayment(InvoiceImpl invoice, ResponseCallback<TransactionRecord> callback);

    /**
     * Cancel/void a payment authorization
     *
     * @param invoice The invoice details
     * @param callback The service callback
     */
    void voidPayment(InvoiceImpl invoice, ResponseCallback<TransactionRecord> callback);

    /**
     * Refund an amount
     *
     * @param amount The amount to refund
     * @param callback The data callback
     */
    void refundAmount(String transactionId, BigDecimal amount, ResponseCallback<TransactionRecord> callback);

    /**
     * Finalize a payment
     *
     * @param transaction          The transaction to finalize
     * @param callback             The service callback
     */
    void finalizePayment(TransactionRecord transaction, String signatureBase64, ResponseCallback<TransactionRecord> callback);

    /**
     * Finalize a payment
     *
     * @param transaction          The transaction to finalize
     * @param callback             The service callback
     */
    void finalizePaymentWithDetails(TransactionRecord transaction, String emvData, String signatureBase64, String action, ResponseCallback<TransactionRecord> callback);

    /**
     * Tokenize the card
     *
     *
     * @param invoice The InvoiceImpl
     * @param creditCard a SecureCreditCard
     * @param signature a signature, or null
     * @return A String token
     */
    String tokenizeCard(InvoiceImpl invoice, SecureCreditCard creditCard, String signature);

    /**
     * The result arrives only through the callback, as a Boolean. Of the methods here, only
     * tokenizeCard returns its result directly; the rest return nothing and report through
     * callbacks.
     */
    void checkRefundEligibility(SecureCreditCard card, String invoiceId, ResponseCallback<Boolean> callback);

    /**
     * Same shape as sendInvoiceReceipt, but keyed by a TransactionRecord instead of an Invoice. The
     * outcome is reported as a Boolean.
     */
    void sendReceipt(TransactionRecord record, String recipientAddress, boolean isEmail, ResponseCallback<Boolean> callback);

    /**
     * Takes the public Invoice type, unlike the other invoice methods here, which take
     * InvoiceImpl.
     */
    void sendInvoiceReceipt(Invoice invoice, String recipientAddress, boolean isEmail, ResponseCallback<Boolean> callback);

}
