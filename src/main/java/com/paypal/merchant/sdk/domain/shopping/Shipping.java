/*
 * Shipping has a cost, its own TaxRate and an Address. setCosts takes a total, a tax amount and a
 * name in one call, and setTaxValue sets a tax amount directly.
 */
package com.paypal.merchant.sdk.domain.shopping;

import com.paypal.merchant.sdk.domain.Address;

import java.math.BigDecimal;

/**
 * Shipping cost of an invoice with its own tax rate and an optional address.
 */
public interface Shipping {

    BigDecimal getCost();
    void setCost(BigDecimal cost);

    void setCosts(BigDecimal total, BigDecimal tax, String name);

    TaxRate getTaxRate();
    void setTaxRate(TaxRate taxRate);

    void setTaxValue(BigDecimal tax);

    Address getAddress();
    void setAddress(Address address);
}
