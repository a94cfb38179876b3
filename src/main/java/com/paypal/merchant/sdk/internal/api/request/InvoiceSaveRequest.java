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
     * PUT to /invoices/{id} when the invoice has an id, otherwise POST; getMethod decides the
     * same way, since the method is read before the path.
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
        return null != invoice.getId() ? HttpMethod.PUT : HttpMethod.POST;
    }

    @Override
    public String getBody() {
        return new InvoiceCreateRequest(invoice).getBody();
    }
}
