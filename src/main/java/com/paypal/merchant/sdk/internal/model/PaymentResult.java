/*
 * Collects an invoice's id, number and URL together with a total. Each is written and read on its
 * own through its setter and getter, with no checks or links between them.
 */
package com.paypal.merchant.sdk.internal.model;

/**
 * Mutable result holder. The text fields stay null and total stays 0.0 until they are set.
 */
public class PaymentResult {

    private String invoiceId;

    private String invoiceNumber;

    private String invoiceUrl;

    /**
     * Held as a binary double, so amounts such as 0.1 are stored only approximately.
     */
    private double total;

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getInvoiceNumber() {
        return this.invoiceNumber;
    }

    public String getInvoiceUrl() {
        return this.invoiceUrl;
    }

    public void setInvoiceUrl(String invoiceUrl) {
        this.invoiceUrl = invoiceUrl;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getTotal() {
        return this.total;
    }

}
