package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceSummary;

import java.util.List;

/**
 * Every method returns void. Results and failures reach the caller only through the
 * ResponseCallback.
 */
public interface MerchantService {

    /**
     * @param invoice          The Invoice details
     * @param callback         The ServiceTask callback
     */
    void getMerchantInfo(InvoiceImpl invoice, ResponseCallback<InvoiceSummary> callback);

    /**
     * @param invoice          The Invoice details
     * @param callback         The ServiceTask callback
     */
    void updateMerchantInfo(InvoiceImpl invoice, ResponseCallback<InvoiceSummary> callback);

    /**
     * @param invoice          The Invoice details
     * @param callback         The ServiceTask callback
     */
    void verifyMerchant(InvoiceImpl invoice, ResponseCallback<Boolean> callback);

    /**
     * @param invoice          The Invoice details
     * @param callback         The ServiceTask callback
     */
    void fetchLinkedMerchant(InvoiceImpl invoice, ResponseCallback<InvoiceImpl> callback);

    /**
     * Takes a merchant id directly instead of an InvoiceImpl.
     */
    void getMerchantInfoById(String merchantId, ResponseCallback<InvoiceSummary> callback);

    void updateMerchantInfoById(String merchantId, ResponseCallback<InvoiceSummary> callback);

    /**
     * page and pageSize are passed through as given. online is a String, not a boolean.
     */
    void searchMerchants(String online, String countryCode, int page, int pageSize, ResponseCallback<List<InvoiceImpl>> callback);

}
