/*
 * Defines one invoice line as readable and writable properties: inventory id, price, optional tax
 * rate, name, order, description and its own discount.
 */
package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;

import java.math.BigDecimal;

/**
 * {@link InvoiceItem} represents atomic units that are ordered by a customer.
 */
public interface InvoiceItem {

    String getInventoryId();
    void setInventoryId(String inventoryId);

    BigDecimal getPrice();
    void setPrice(BigDecimal price);

    TaxRate getTaxRate();
    void setTaxRate(TaxRate taxRate);

    String getName();
    void setName(String name);

    int getOrder();
    void setOrder(int order);

    String getDescription();
    void setDescription(String description);

    /**
     * This per-line discount is distinct from the invoice-wide one set through
     * Invoice.setDiscount.
     */
    void setLineItemDiscount(Discount lineItemDiscount);
    Discount getLineItemDiscount();
}
