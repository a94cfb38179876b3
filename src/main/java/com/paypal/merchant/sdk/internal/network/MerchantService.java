package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.PaymentResult;

import java.util.List;

/**
 * Every method returns void. Results and failures reach the caller only through the
 * ResponseCallback.
 */
public interface MerchantService {

    /**
     * @param invoice          The Invoice details
     * @param callback         The result callback
     */
    void createInvoice(InvoiceImpl invoice, ResponseCallback<PaymentResult> callback);

    /**
     * @param invoice          The Invoice details
     * @param callback         The result callback
     */
    void saveInvoice(InvoiceImpl invoice, ResponseCallback<PaymentResult> callback);

    /**
     * @param invoice          The Invoice details
     * @param callback         The result callback
     */
    void deleteInvoice(InvoiceImpl invoice, ResponseCallback<Boolean> callback);

    /**
     * @param invoice          The Invoice details
     * @param callback         The result callback
     */
    void getInvoice(InvoiceImpl invoice, ResponseCallback<InvoiceImpl> callback);

    /**
     * Takes an invoice id directly instead of an InvoiceImpl.
     */
    void sendInvoice(String invoiceId, ResponseCallback<PaymentResult> callback);

    void cancelInvoice(String invoiceId, ResponseCallback<PaymentResult> callback);

    /**
     * pageNum and maxNumberPerPage are passed through as given.
     */
    void searchInvoices(String searchString, String id, int pageNum, int maxNumberPerPage, ResponseCallback<List<InvoiceImpl>> callback);

}
