/*
 * Models a tip as either a fixed amount or a percentage of a total. The nested helpers round-trip
 * it through an Android Bundle, check it against the shared EMPTY instance, format it for display
 * and compute the money it adds. Tools turns a PERCENT tip into a two-decimal share of the
 * merchant total, while an AMOUNT tip is used as is.
 */
package com.paypal.merchant.sdk.domain.shopping;

import android.os.Bundle;

import com.paypal.merchant.sdk.internal.logging.AmountFormatter;
import com.paypal.merchant.sdk.internal.logging.Checks;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

public class Tip {

    /**
     * Sentinel for no tip; Validators compares by reference, so a separately built new Tip(AMOUNT,
     * ZERO) still counts as valid.
     */
    public static final Tip EMPTY = new Tip(Type.AMOUNT, BigDecimal.ZERO);

    private static final String TIP = "tip";
    private static final String TYPE = "type";

    private Type type;
    private BigDecimal value;

    public Tip(Type type, BigDecimal value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public static class Converter {
        public static Bundle toBundle(Tip tip) {
            Bundle bundle = new Bundle();
            // The value is stored as its BigDecimal string and the type as its enum name, which
            // fromBundle reverses with new BigDecimal and Type.valueOf; a missing key makes either
            // of those calls throw.
            bundle.putString(TIP, tip.getValue().toString());
            bundle.putString(TYPE, tip.getType().toString());
            return bundle;
        }

        public static Tip fromBundle(Bundle bundle) {
            String tipValue = bundle.getString(TIP);
            Tip.Type type = Type.valueOf(bundle.getString(TYPE));
            return new Tip(type, new BigDecimal(tipValue));
        }
    }

    public static class Validators {
        public static boolean isValid(Tip tip) {
            return tip != EMPTY;
        }
    }

    public static class Formatters {
        public static String formatTipAsString(Tip tip, Currency currency) {
            // The currency argument is read only for AMOUNT tips, so it may be null when
            // formatting a PERCENT tip; a null type throws NullPointerException here.
            if (tip.getType().equals(Type.PERCENT)) {
                return new StringBuilder(AmountFormatter.formatAmount(tip.getValue())).append("%")
                        .toString();
            } else if (tip.getType().equals(Type.AMOUNT)) {
                return new StringBuilder(currency.getSymbol())
                        .append(AmountFormatter.formatAmount(tip.getValue())).toString();
            }
            // Reached only if the type matches neither branch, which cannot happen with the two
            // enum constants.
            throw new RuntimeException("Impossible code path reached!");
        }
    }

    public static class Tools {
        public static BigDecimal calculateTipAmount(Tip tip, BigDecimal merchantTotal) {
            // merchantTotal is not checked and is read only for PERCENT tips.
            Checks.checkNotNull("Tip is " + "null", tip);
            BigDecimal tipValue;
            if (tip.getType().equals(Type.PERCENT)) {
                // Only the product is rounded. For example, 15% of 23.47 is 0.15 × 23.47 = 3.5205,
                // which rounds to 3.52, and 12.5% of 23.47 is 2.93375, which rounds to 2.93.
                BigDecimal percent = new BigDecimal("0.01");
                tipValue = merchantTotal.multiply(
                        tip.getValue().multiply(percent))
                        .setScale(2, RoundingMode.HALF_UP);
            } else {
                // Amount tips are returned unscaled, so 2.5 stays 2.5 rather than becoming 2.50.
                tipValue = tip.getValue();
            }
            return tipValue;
        }

        public static BigDecimal calculateTotalWithTip(Tip tip, BigDecimal merchantMonetaryTotal) {
            // For example, a 15% tip on 23.47 adds 3.52, giving 26.99; an AMOUNT tip of 5 gives
            // 28.47.
            return merchantMonetaryTotal.add(calculateTipAmount(tip, merchantMonetaryTotal));
        }
    }

    public static enum Type {
        AMOUNT, PERCENT
    }
}
