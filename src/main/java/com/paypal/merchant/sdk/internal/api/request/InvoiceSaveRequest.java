package com.paypal.merchant.sdk.internal.api.request;

import com.paypal.merchant.sdk.internal.network.ServerConfig;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;

public class InvoiceSaveRequest extends AbstractHereRequest {
    private InvoiceImpl invoice;
    private HttpMethod httpMethod;

    public InvoiceSaveRequest(InvoiceImpl invoice) {
        this.invoice = invoice;
        httpMethod = HttpMethod.POST;
    }

    /**
     * getPath also chooses the method: PUT to /invoices/{id} when the invoice has an id, otherwise
     * POST. getMethod reflects this only after getPath has run.
     */
    @Override
    public String getPath() {
        String url = null;
        if (null != invoice.getId()) {
            url = ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/invoices/"
                + invoice.getId();
            httpMethod = HttpMethod.PUT;
        } else {
            url = ServerConfig.getSelectedServerUrl() + "/webapps/hereapi/merchant/v1/invoices/";
            httpMethod = HttpMethod.POST;
        }
        return url;
    }

    @Override
    public HttpMethod getMethod() {
        return httpMethod;
    }

    @Override
    public String getBody() {
        return new InvoiceCreateRequest(invoice).getBody();
    }
}
