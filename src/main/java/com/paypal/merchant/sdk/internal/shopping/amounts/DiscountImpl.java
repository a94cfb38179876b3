/*
 * Mutable discount made of a type and an amount, with a shared zero-valued TotalOff instance that
 * stands for no discount. DiscountChecks.isApplied tests identity against that instance, so a
 * separate DiscountImpl of zero still counts as applied.
 */
package com.paypal.merchant.sdk.internal.shopping.amounts;

import com.paypal.merchant.sdk.domain.shopping.Discount;

import java.math.BigDecimal;

public class DiscountImpl implements Discount {

    private BigDecimal value;
    private Type type;
    public static final Discount noDiscount = new DiscountImpl(Type.TotalOff, BigDecimal.ZERO);

    public DiscountImpl(Type type, BigDecimal value) {
        this.value = value;
        this.type = type;
    }

    @Override
    public BigDecimal getValue() {
        return value;
    }

    @Override
    public void setValue(BigDecimal value) {
        this.value = value;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Discount other) {
        return getValue().equals(other.getValue()) && getType() == other.getType();
    }

    public static class DiscountChecks {

        public static boolean isApplied(Discount discount) {
            return discount != noDiscount;
        }
    }
}
