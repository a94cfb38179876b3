/*
 * Holds a shipping charge as a mutable cost, tax rate and address, with a shared zero-cost, no-tax
 * instance that stands for no shipping. Nested helpers work on any Shipping. ShippingBundler
 * writes the cost, rate and tax name to an Android Bundle as strings and rebuilds a new object
 * from them. ShippingChecks tests whether shipping is set and taxed, ShippingFormatter renders the
 * cost and rate for display, and ShippingCalculator computes the tax on the cost.
 */
package com.paypal.merchant.sdk.internal.shopping.amounts;

import android.os.Bundle;

import com.paypal.merchant.sdk.domain.Address;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.logging.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

public final class ShippingImpl implements Shipping {

    private BigDecimal cost;
    private TaxRate taxRate;
    private Address address;

    /**
     * Compared by identity in ShippingChecks.isSet, so a separately built zero-cost shipping still
     * counts as set.
     */
    public static final Shipping noShipping = new ShippingImpl(BigDecimal.ZERO, TaxRateImpl.noTax);

    public ShippingImpl(BigDecimal cost, TaxRate taxRate) {
        this.cost = cost;
        this.taxRate = taxRate;
    }

    /**
     * Shares TaxRateImpl.noTax instead of creating a rate, so a later setTaxName on this object
     * renames that shared instance.
     */
    public ShippingImpl(BigDecimal cost) {
        this.cost = cost;
        this.taxRate = TaxRateImpl.noTax;
    }

    @Override
    public BigDecimal getCost() {
        return cost;
    }

    @Override
    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    @Override
    public void setCosts(BigDecimal total, BigDecimal tax, String name) {

    }

    @Override
    public TaxRate getTaxRate() {
        return taxRate;
    }

    @Override
    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public void setTaxValue(BigDecimal tax) {
        // Wraps the amount as the rate of a new TaxRateImpl with the NoTax name and an unset id,
        // so any earlier rate's name and id are dropped.
        this.taxRate = new TaxRateImpl(tax);
    }

    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public void setAddress(Address address) {
        this.address = address;
    }

    public String getTaxName() {
        return taxRate.getName();
    }

    public void setTaxName(String newValue) {
        // Changes the held TaxRate in place, so every holder of the same TaxRate object sees the
        // new name.
        taxRate.setName(newValue);
    }

    public static class ShippingBundler {

        private static final String valueKey = "value";
        private static final String taxRateKey = "tax_rate";
        private static final String taxNameKey = "tax_name";

        public static Bundle toBundle(Shipping shipping) {

            Bundle bundle = new Bundle();
            // Only the cost, rate and tax name are written, so fromBundle returns a shipping with
            // no address and a rate with an unset id.
            bundle.putString(valueKey, shipping.getCost().toString());
            bundle.putString(taxRateKey, String.valueOf(shipping.getTaxRate().getRate()));
            bundle.putString(taxNameKey, shipping.getTaxRate().getName().toString());

            return bundle;
        }

        public static Shipping fromBundle(Bundle bundle) {

            String shippingValue = bundle.getString(valueKey);
            String shippingTaxRate = bundle.getString(taxRateKey);
            String shippingTaxName = bundle.getString(taxNameKey);

            // A missing key gives a null string here, and new BigDecimal then throws a
            // NullPointerException.
            TaxRate taxRate = new TaxRateImpl(shippingTaxName, new BigDecimal(shippingTaxRate));
            Shipping shipping = new ShippingImpl(new BigDecimal(shippingValue), taxRate);
            return shipping;
        }
    }

    public static class ShippingChecks {

        public static boolean isSet(Shipping shipping) {
            // Identity test: null and the shared noShipping instance count as unset, while any
            // other object counts as set.
            return shipping != null && shipping != noShipping;
        }

        public static boolean hasValidTax(Shipping shipping) {

            TaxRate shippingTaxRate = shipping.getTaxRate();

            // False when the rate is missing or numerically zero (compareTo, so 0.00 counts as
            // zero), or when the name is null or fails StringUtils.isNotEmpty.
            if (shippingTaxRate == null || shippingTaxRate.getRate().compareTo(BigDecimal.ZERO) == 0 || shippingTaxRate.getName() == null || !StringUtils.isNotEmpty(shippingTaxRate.getName())) {
                return false;
            }

            return true;

        }
    }

    public static class ShippingFormatter {

        public static String formatCost(Shipping shipping, Currency currency) {
            // Puts the currency symbol for the default locale before the cost, formatted to two
            // decimals in US style, so a cost of 4.5 prints as 4.50 after the symbol.
            return new StringBuilder(currency.getSymbol()).append(String.format(Locale.US, "%.2f", shipping.getCost())).toString();
        }

        public static String formatTaxRate(Shipping shipping) {
            // Prints getRateAsPercent to two decimals and adds a percent sign, so a TaxRateImpl
            // holding 0.0825 prints 8.25%.
            return String.format(Locale.US, "%.2f", shipping.getTaxRate().getRateAsPercent()) + "%";
        }

    }

    public static class ShippingCalculator {

        public static BigDecimal calculateTax(Shipping shipping) {

            // Null shipping and noShipping skip the calculation and yield zero tax.
            if (ShippingChecks.isSet(shipping)) {
                RoundingMode roundingMode = RoundingMode.HALF_UP;
                int roundingScale = 2;
                BigDecimal shippingCost = shipping.getCost();
                BigDecimal taxRatePoint = shipping.getTaxRate().getRate();
                // rates above 1 are taken as percentages
                if (taxRatePoint.doubleValue() > 1) {
                    // The percent is turned into a fraction, so 8.25 becomes 0.0825 and a cost of
                    // 10.00 yields 0.83.
                    BigDecimal pointFactor = new BigDecimal(.01);
                    // new BigDecimal(.01) holds the double's exact binary value, not exactly 0.01,
                    // so the product is rounded to four places again on the next line.
                    taxRatePoint = taxRatePoint.setScale(4, roundingMode).multiply(pointFactor);
                }
                // Rates of 1 or less are used directly as fractions. The rate is rounded half-up
                // to four places before multiplying and the tax to two places after, so a rate of
                // 0.07 on a cost of 12.50 gives 0.875, which rounds to 0.88.
                BigDecimal value = shippingCost.multiply(taxRatePoint.setScale(4, roundingMode));
                return value.setScale(roundingScale, roundingMode);
            }

            return BigDecimal.ZERO;
        }
    }
}
