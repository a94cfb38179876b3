/*
 * Static helpers that format BigDecimal amounts and percents as plain text and test amounts for
 * zero.
 */
package com.paypal.merchant.sdk.internal.logging;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount formatting for requests and display.
 */
public class AmountFormatter {

    /**
     * @return the amount with 2 places, HALF_UP, '.' as the decimal point, no symbol
     */
    public static String formatAmount(BigDecimal amount) {
        // HALF_UP rounds 2.345 to "2.35" and pads 2.5 to "2.50"; toPlainString keeps the result
        // out of exponent form.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * @return the percent as a plain number, without "%"
     */
    public static String formatPercent(BigDecimal percent) {
        // stripTrailingZeros turns 7.50 into 7.5 and 100 into 1E+2, which toPlainString prints as
        // "100".
        return percent.stripTrailingZeros().toPlainString();
    }

    /**
     * @return true for null or a value equal to zero
     */
    public static boolean isZero(BigDecimal amount) {
        // compareTo ignores scale, so 0.00 counts as zero where equals would not.
        return amount == null || amount.compareTo(BigDecimal.ZERO) == 0;
    }

    public static double toDouble(BigDecimal amount) {
        return amount.doubleValue();
    }
}
