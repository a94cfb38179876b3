/*
 * A rate of 0.08 returns 0.08 from getRate and 8 from getRateAsPercent. getId carries a numeric
 * identifier.
 */
package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

/**
 * Named tax rate. getRate is a fraction (0.0825), getRateAsPercent the same rate as a percent (8.25).
 */
public interface TaxRate {

    String getName();
    void setName(String name);

    BigDecimal getRate();
    BigDecimal getRateAsPercent();
    void setRate(BigDecimal rate);

    long getId();
    void setId(long id);
}
