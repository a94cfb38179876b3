/*
 * GET for a single invoice, with the id appended to the invoices path and no body.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;

public class InvoiceGetRequest extends AbstractHereRequest {
    private String invoiceId;

    public InvoiceGetRequest(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    @Override
    public String getPath() {
        // The id is appended as given: "INV2-1" gives ".../invoices/INV2-1", and a null id gives
        // ".../invoices/null".
        return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/invoices/"
            + invoiceId;
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getBody() {
        return null;
    }
}
