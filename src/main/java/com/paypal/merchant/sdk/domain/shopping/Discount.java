/*
 * Type decides how the value is read. equals takes a Discount, so it overloads Object.equals
 * rather than overriding it.
 */
package com.paypal.merchant.sdk.domain.shopping;

import java.math.BigDecimal;

/**
 * Discount on an invoice or on one line item: an amount off (TotalOff) or a share off (PercentOff).
 */
public interface Discount {

    BigDecimal getValue();
    void setValue(BigDecimal value);

    Type getType();
    void setType(Type type);

    boolean equals(Discount other);

    enum Type {
        TotalOff, PercentOff
    }
}
