/*
 * Builds a DELETE request that removes one invoice. The URL is the selected server, the invoices
 * path and the invoice's id, and the request has no body.
 */
package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;

public class InvoiceDeleteRequest extends AbstractHereRequest {

    private InvoiceImpl invoice;

    public InvoiceDeleteRequest(InvoiceImpl invoice) {
        super();
        this.invoice = invoice;
    }

    @Override
    public String getPath() {
        // The id is read each time the path is built, not at construction.
        return ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/invoices/" + invoice.getId();
    }

    @Override
    public ServiceRequest.HttpMethod getMethod() {
        return ServiceRequest.HttpMethod.DELETE;
    }

    @Override
    public String getBody() {
        return null;
    }
}
