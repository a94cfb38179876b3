/*
 * Mutable named tax rate with an id, plus a shared zero-rate instance named NoTax.
 * getRateAsPercent multiplies by 100, so the rate is read as a fraction, for example 0.0825 for
 * 8.25%. Equality matches the name and the numeric rate and ignores the id. The hash is built from
 * the rate formatted to two percent decimals. Nested helpers move a rate into and out of an
 * Android Bundle, check validity, compute tax on a subtotal, record the largest id seen in the
 * static lastId, and format the rate as a percent.
 */
package com.paypal.merchant.sdk.internal.shopping.amounts;

import android.os.Bundle;
import android.text.TextUtils;

import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.logging.AmountFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

public final class TaxRateImpl implements TaxRate {
    private String name;
    private BigDecimal rate;
    private long rateId;
    private static final BigDecimal percentFactor = new BigDecimal("100.0");

    private static final String noTaxName = "NoTax";
    /**
     * Constructors that take no id use this value, and TaxRateChecks.isIdSet treats only ids above
     * it as set.
     */
    private static final long unsetId = -1;
    public static final TaxRate noTax = new TaxRateImpl(TaxRateImpl.noTaxName, BigDecimal.ZERO);
    /**
     * Static, so one value is shared by all rates; setLastId in TaxRateCalculator is the only
     * writer.
     */
    private static long lastId = 0;

    public TaxRateImpl(BigDecimal rate) {
        this(unsetId, noTaxName, rate);
    }

    public TaxRateImpl(String name, BigDecimal rate) {
        this(unsetId, name, rate);
    }

    public TaxRateImpl(long rateId, String name, BigDecimal rate) {
        this.rateId = rateId;
        this.name = name;
        this.rate = rate;

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public BigDecimal getRate() {
        return rate;
    }

    @Override
    public BigDecimal getRateAsPercent() {
        // The scales of both factors add, so 0.0825 gives 8.25000.
        return this.rate.multiply(this.percentFactor);
    }

    @Override
    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    @Override
    public long getId() {
        return rateId;
    }

    @Override
    public void setId(long id) {
        rateId = id;
    }

    @Override
    public boolean equals(Object object) {

        // A null argument passes this cast and returns false below, while an argument that is not
        // a TaxRate throws ClassCastException.
        TaxRate other = (TaxRate) object;

        if (object == null) {
            return false;
        }

        BigDecimal otherRate = other.getRate();
        // Rates are compared with compareTo, so 0.07 equals 0.070; two rates with different ids
        // but the same name and rate are equal.
        return name.equals(other.getName())
                && (rate == null ? otherRate == null : otherRate != null && rate.compareTo(otherRate) == 0);
    }

    @Override
    public int hashCode() {

        // Spaces are removed from the name and the formatPercent text is appended, so "State Tax"
        // at 0.0825 hashes the string "StateTax8.25%". Rates that equals treats as the same, such
        // as 0.07 and 0.070, format alike and so hash alike.
        String hc = name.replace(" ", "");
        hc.toLowerCase();
        String rate = TaxRateFormatter.formatPercent(this);
        rate = hc + rate;
        return rate.hashCode();
    }


    public static class TaxRateBundler {

        private static final String nameKey = "name";
        private static final String rateKey = "rate";
        private static final String idKey = "id";

        public static Bundle toBundle(TaxRate taxRate) {

            // Null in gives null out, and fromBundle mirrors this.
            if (taxRate == null) {
                return null;
            }

            Bundle bundle = new Bundle();
            bundle.putString(nameKey, taxRate.getName());
            // Stored as BigDecimal text so that fromBundle restores the exact value and scale.
            bundle.putString(rateKey, taxRate.getRate().toString());
            bundle.putLong(idKey, taxRate.getId());
            return bundle;
        }

        public static TaxRate fromBundle(Bundle bundle) {
            if (bundle == null) {
                return null;
            }

            String taxName = bundle.getString(nameKey);
            String taxRatePoint = bundle.getString(rateKey);
            // Bundle.getLong returns 0 when the id key is absent.
            long id = bundle.getLong(idKey);

            BigDecimal taxRate = new BigDecimal(taxRatePoint);
            TaxRate tr = new TaxRateImpl(id, taxName, taxRate);
            return tr;
        }

    }

    public static class TaxRateChecks {
        public static boolean isValid(TaxRate taxRate) {

            // The shared noTax is rejected by identity; a zero rate or an empty name fails the
            // next test anyway.
            if (taxRate == null || taxRate == noTax) {
                return false;
            }

            if (taxRate.getRate() == null || taxRate.getRate().signum() == 0 || TextUtils.isEmpty(taxRate.getName())) {
                return false;
            }

            return true;

        }

        public static boolean isIdSet (long id) {
            // Any id of 0 or more counts as set.
            return id > TaxRateImpl.unsetId;
        }
    }

    public static class TaxRateCalculator {

        public static double calculateTax(TaxRate taxRate, double subTotal) {
            // Passing through String.valueOf keeps the double's shortest decimal text, so 19.99 is
            // multiplied as 19.99 rather than as its binary expansion.
            BigDecimal amount = new BigDecimal(String.valueOf(subTotal));
            BigDecimal taxValue = amount.multiply(taxRate.getRate());
            return AmountFormatter.toDouble(taxValue);
        }

        public static boolean isNoTax(TaxRate taxRate) {
            // Uses equals above, so any rate named NoTax with a numerically zero rate matches, not
            // only the shared instance.
            return taxRate.equals(TaxRateImpl.noTax);
        }

        public static void updateLastId(List<TaxRate> taxRates) {

            long lastId = findMaxId(taxRates);
            setLastId(lastId);

        }

        private static long findMaxId(List<TaxRate> taxRates) {

            // Starting at 0 means negative ids, such as the unset -1, never raise the maximum, and
            // an empty list yields 0.
            long curMax = 0;

            for (TaxRate rate : taxRates) {

                long nextId = rate.getId();

                if (nextId > curMax) {
                    curMax = nextId;
                }
            }

            return curMax;
        }

        private static void setLastId(long lastId) {
            if (lastId > TaxRateImpl.unsetId) {
                TaxRateImpl.lastId = lastId;
            }
        }
    }

    public static class TaxRateFormatter {

        public static String formatPercent(TaxRate taxRate) {
            // The percent is converted to a double before formatting, and %.2f rounds to two
            // places, so 0.0825 prints 8.25%.
            double rate = Double.parseDouble(taxRate.getRateAsPercent().toString());

            String formattedRate = String.format(Locale.US, "%.2f", rate);
            return formattedRate + "%";
        }

        public static String formatRate(TaxRate taxRate) {

            RoundingMode roundingMode = RoundingMode.HALF_UP;
            // Unlike formatPercent, stays in BigDecimal, rounds half-up to two places and adds no
            // percent sign, so 0.0825 gives 8.25.
            return taxRate.getRate().multiply(percentFactor).setScale(2, roundingMode).toString();
        }
    }

}
