package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;

import java.util.Currency;
import java.util.Date;

/**
 * Represents a transaction record in memory.
 */

public class TransactionRecordImpl implements TransactionRecord {

    /**
     * All fields start null and paidWithPayPal starts false; callers fill them through the
     * setters.
     */
    public TransactionRecordImpl() {

    }

    /**
     * Leaves transactionHandle and authCode null.
     */
    public TransactionRecordImpl(String _transactionId, String _invoiceId, Date _transactionDate,
                                 InvoiceImpl invoice) {
        this.transactionId = _transactionId;
        this.transactionDate = _transactionDate;
        this.payPalInvoiceId = _invoiceId;
        this.invoice = invoice;
    }

    /**
     * Currency, seller, buyer info and correlation id still have to be set through setters.
     */
    public TransactionRecordImpl(String _transactionId, String _transactionHandle, String _authCode, String _invoiceId,
                                 Date _transactionDate, InvoiceImpl invoice) {
        this.transactionId = _transactionId;
        this.transactionHandle = _transactionHandle;
        this.transactionDate = _transactionDate;
        this.payPalInvoiceId = _invoiceId;
        this.invoice = invoice;
        this.authCode = _authCode;
    }
    /**
     * Captures the details for the the buyer of the transaction. In some cases this information will
     * not be collected.
     */
    private transient BuyerInfo buyerInfo;


    @Override
    public Invoice getInvoice() {
        // The invoice has no setter, so it can only be set through a constructor.
        return invoice;
    }

    /**
     * @see #getInvoice()
     */
    private transient InvoiceImpl invoice;

    /**
     * Access the Buyer information.
     *
     * @return The buyer information or <code>null</code> if it was not collected.
     */
    @Override
    public BuyerInfo getBuyerInfo() {
        return buyerInfo;
    }

    /**
     * @see #getBuyerInfo()
     */
    public void setBuyerInfo(BuyerInfo buyerInfo) {
        this.buyerInfo = buyerInfo;
    }

    /**
     * Access seller (merchant) information.
     *
     * @return Seller (merchant information.
     */
    @Override
    public Merchant getSeller() {
        return seller;
    }

    /**
     * @see #getSeller()
     */
    public void setSeller(final Merchant seller) {
        this.seller = seller;
    }

    /**
     * Access the currency for the transaction.
     *
     * @return Currency for the transaction.
     */
    @Override
    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(final Currency currency) {
        this.currency = currency;
    }

    /**
     * Access unique identifier associated with transaction.
     *
     * @return Transaction identifier.
     */
    @Override
    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(final String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Access the PayPal generated invoice id.
     *
     * @return PayPal generated invoice id
     */
    @Override
    public String getPayPalInvoiceId() {
        return payPalInvoiceId;
    }

    public void setPayPalInvoiceId(final String payPalInvoiceId) {
        this.payPalInvoiceId = payPalInvoiceId;
    }

    /**
     * Access the transaction date time.
     *
     * @return Transaction date time.
     */
    @Override
    public Date getTransactionDate() {
        // Returns the stored Date itself, not a copy, so a caller's changes show up in this
        // record.
        return transactionDate;
    }

    public void setTransactionDate(final Date transactionDate) {
        // Stores the caller's Date without copying; later changes to it alter this record.
        this.transactionDate = transactionDate;
    }

    /**
     * Was the transaction paid with PayPal?
     *
     * @return True if paid with PayPal.
     */
    @Override
    public boolean getPaidWithPayPal() {
        // False unless setPaidWithPayPal(true) was called.
        return paidWithPayPal;
    }

    public void setPaidWithPayPal(final boolean paidWithPayPal) {
        this.paidWithPayPal = paidWithPayPal;
    }


    /**
     * Access the correlation id.
     *
     * @return CorrelationId of the implementing object.
     */
    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(final String correlationId) {
        this.correlationId = correlationId;
    }

    /**
     * Access the authorization code of the implementing object.
     *
     * @return Authorization code of the implementing object.
     */
    @Override
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }

    /**
     * Access the transaction handle of the implementing object.
     *
     * @return TransactionHandle of the implementing object.
     */
    @Override
    public String getTransactionHandle() {
        return transactionHandle;
    }

    public void setTransactionHandle(final String transactionHandle) {
        this.transactionHandle = transactionHandle;
    }

    /**
     * Access Secure Credit Card.
     *
     * @return SecureCreditCard of the implementing object.
     */
    @Override
    public SecureCreditCard getSecureCreditCard() {
        return secureCreditCard;
    }

    /**
     * Keeps the reference given; no copy is made.
     */
    public void setSecureCreditCard(final SecureCreditCard card) {
        this.secureCreditCard = card;
    }

    /**
     * Access The response code of the implementing object.
     *
     * @return ResponseCode of the implementing object.
     */
    @Override
    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(final String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * The merchant who is receiving the payment.
     */
    private transient Merchant seller = null;

    /**
     * The currency for the transaction.
     */
    private Currency currency = null;

    /**
     * PayPal generated transaction id.
     */
    private String transactionId = null;

    /**
     * PayPal generated invoice id.
     */
    private String payPalInvoiceId = null;

    /**
     * Date for the transaction.
     */
    private Date transactionDate = null;

    /**
     * correlation id for the transaction.
     */
    private String correlationId = null;

    /**
     * If returned indicates the payment authorization code.
     */
    private String authCode = null;

    /**
     * A Handle for the transaction.
     */
    private String transactionHandle = null;

    /**
     * Did a buyer initiate the transaction using PayPal.
     */
    private boolean paidWithPayPal = false;

    /**
     * SecureCreditCard of the transaction.
     */
    private SecureCreditCard secureCreditCard = null;

    /**
     * Response code of the Transaction.
     */
    private String responseCode = null;
}
