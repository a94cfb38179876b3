/*
 * Works invoice totals through the public Invoice and DomainFactory calls an app uses, one rule
 * per test: merged and removed lines, discounts before and after tax, inclusive tax, tips,
 * shipping tax and line discounts. Each test builds a new invoice and reads its subtotal,
 * discount, tax, tip and grand total after each change. Amounts are compared with compareTo, so
 * 2.2 and 2.20 count as equal. Some changes, such as removeItem, a disabled tax or a changed line
 * discount, only show after an explicit recalculate.
 */
package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.domain.DomainFactory;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Tip;
import com.paypal.merchant.sdk.internal.shopping.amounts.ShippingImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Invoice totals through DomainFactory and Invoice, as an app builds them (InvoiceImpl.Calculator).
 */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTotalsTest {

    @Before
    public void setUp() {
        // Starts the SDK's test support before each test so that the DomainFactory calls have an
        // SDK to work with.
        SdkTestSupport.start();
    }

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares by value, so the scale the calculator returns does not matter.
        assertEquals("expected " + expected + " but was " + actual, 0, d(expected).compareTo(actual));
    }

    /** Two widgets at 10.00 taxed at 8%. */
    private static Invoice twoWidgets() {
        Invoice invoice = DomainFactory.newEmptyInvoice();
        invoice.addItem(DomainFactory.newInvoiceItem("Widget", "W1", d("10.00"), DomainFactory.newTaxRate("Tax", d("0.08"))), 2);
        return invoice;
    }

    @Test
    public void workedExample() {
        // Subtotal 20.00, less 10% gives 18.00, taxed 8% after the discount gives 1.44. The 15%
        // tip is on the undiscounted 20.00, giving 3.00, and shipping is 5.00 plus 10%, giving
        // 5.50. Total: 18.00 + 1.44 + 3.00 + 5.50 = 27.94.
        Invoice invoice = twoWidgets();
        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, d("10")));
        invoice.setTip(new Tip(Tip.Type.PERCENT, d("15")));
        invoice.setShipping(DomainFactory.newShipping(d("5.00"), DomainFactory.newTaxRate("Ship", d("0.10"))));

        assertAmount("20.00", invoice.getSubTotal());
        assertAmount("2.00", invoice.getDiscountTotal());
        assertAmount("1.44", invoice.getTaxAmount());
        assertAmount("3.00", invoice.getTipAmount());
        assertAmount("27.94", invoice.getGrandTotal());
    }

    @Test
    public void itemsAndQuantities() {
        // The fixed amount item is an untaxed line whose id, as the last step shows, is "0".
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(d("12.50"));
        assertAmount("12.50", invoice.getGrandTotal());

        // the same untaxed item built twice merges into one line; a second item with no TaxRate can be added
        invoice.addItem(DomainFactory.newInvoiceItem("Tea", "T1", d("2.00"), null), 1);
        invoice.addItem(DomainFactory.newInvoiceItem("Tea", "T1", d("2.00"), null), 2);
        InvoiceItem tea = invoice.getItemById("T1");
        // The fixed amount line and the merged tea line make two items, and their quantities are 1
        // + 3 = 4.
        assertEquals(2, invoice.getItems().size());
        assertEquals(3, invoice.getQuantityForItem(tea));
        assertEquals(4, invoice.getTotalOfAllQuantities());
        // 12.50 + 3 × 2.00 = 18.50; with quantity 5 below, 12.50 + 10.00 = 22.50.
        assertAmount("18.50", invoice.getGrandTotal());

        invoice.setQuantityForItem(tea, 5);
        assertEquals(6, invoice.getTotalOfAllQuantities());
        assertAmount("22.50", invoice.getGrandTotal());

        // removeItem leaves the totals until the next recalculate
        invoice.removeItem(tea);
        assertNull(invoice.getItemById("T1"));
        // A removed item reports quantity 0 instead of failing.
        assertEquals(0, invoice.getQuantityForItem(tea));
        invoice.recalculate();
        assertAmount("12.50", invoice.getGrandTotal());

        // a negative quantity that brings an item to 0 removes it
        invoice.addItem(invoice.getItemById("0"), -1);
        assertEquals(0, invoice.getItems().size());
        assertAmount("0", invoice.getGrandTotal());
    }

    @Test
    public void discountBeforeTaxIsTakenFromSubtotalPlusTax() {
        // The tax is taken on the full 20.00, giving 1.60. The 10% discount is then taken from
        // 21.60, giving 2.16, so the total is 19.44. An amount off of 5.00 leaves 16.60 with the
        // same tax.
        Invoice invoice = twoWidgets();
        invoice.setTaxCalculatedAfterDiscount(false);
        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, d("10")));

        assertAmount("1.60", invoice.getTaxAmount());
        assertAmount("2.16", invoice.getDiscountTotal());
        assertAmount("19.44", invoice.getGrandTotal());

        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.TotalOff, d("5.00")));
        assertAmount("1.60", invoice.getTaxAmount());
        assertAmount("16.60", invoice.getGrandTotal());
    }

    @Test
    public void discountAfterTaxIsSpreadOverTheLines() {
        // Subtotal 120.00 less 10.00 off gives 110.00; tax falls only on the taxed line's
        // discounted share.
        Invoice invoice = DomainFactory.newEmptyInvoice();
        invoice.addItem(DomainFactory.newInvoiceItem("Taxed", "A", d("30.00"), DomainFactory.newTaxRate("Tax", d("0.08"))), 1);
        invoice.addItem(DomainFactory.newInvoiceItem("Untaxed", "B", d("90.00")), 1);
        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.TotalOff, d("10.00")));

        // the taxed line bears 30/120 of the discount: (30.00 - 2.50) x 0.08
        assertAmount("2.20", invoice.getTaxAmount());
        assertAmount("112.20", invoice.getGrandTotal());

        // with tax disabled the tax is still worked out but left out of the total
        invoice.setTaxEnabled(false);
        invoice.recalculate();
        assertAmount("2.20", invoice.getTaxAmount());
        // 120.00 - 10.00 with no tax added.
        assertAmount("110.00", invoice.getGrandTotal());
    }

    @Test
    public void inclusiveTaxIsInsideThePrices() {
        // A 107.00 price with 7% inside it splits into 100.00 and 7.00 of tax, and the total stays
        // 107.00.
        Invoice invoice = DomainFactory.newEmptyInvoice();
        invoice.addItem(DomainFactory.newInvoiceItem("Boxed", "B1", d("107.00"), DomainFactory.newTaxRate("VAT", d("0.07"))), 1);
        invoice.setTaxInclusive(true);
        assertAmount("7.00", invoice.getTaxAmount());
        assertAmount("107.00", invoice.getGrandTotal());

        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, d("10")));
        // 10% off 107.00 leaves 96.30. Its tax is 96.30 - 96.30 / 1.07 = 96.30 - 90.00 = 6.30, and
        // it is not added on top.
        assertAmount("10.70", invoice.getDiscountTotal());
        assertAmount("6.30", invoice.getTaxAmount());
        assertAmount("96.30", invoice.getGrandTotal());
    }

    @Test
    public void tipByPercentAndByAmount() {
        Invoice invoice = DomainFactory.newEmptyInvoice();
        // 25.00 less the 1.53 line discount gives a 23.47 subtotal; 15% of that is 3.5205, rounded
        // to 3.52, and 23.47 - 3.00 + 3.52 = 23.99.
        InvoiceItem meal = DomainFactory.newInvoiceItem("Meal", "M1", d("25.00"));
        meal.setLineItemDiscount(DomainFactory.newDiscount(Discount.Type.TotalOff, d("1.53")));
        invoice.addItem(meal, 1);
        invoice.setDiscount(DomainFactory.newDiscount(Discount.Type.TotalOff, d("3.00")));

        // the percent tip is taken from the subtotal after line discounts, before the invoice discount
        invoice.setTip(new Tip(Tip.Type.PERCENT, d("15")));
        assertAmount("3.52", invoice.getTipAmount());
        assertAmount("23.99", invoice.getGrandTotal());

        // a fractional percent is kept whole: 12.5% of 23.47
        invoice.setTip(new Tip(Tip.Type.PERCENT, d("12.5")));
        // 23.47 × 0.125 = 2.93375, rounded to 2.93.
        assertAmount("2.93", invoice.getTipAmount());

        invoice.setTip(new Tip(Tip.Type.AMOUNT, d("2.00")));
        assertAmount("2.00", invoice.getTipAmount());
        // An amount tip replaces the percent one: 23.47 - 3.00 + 2.00 = 22.47.
        assertAmount("22.47", invoice.getGrandTotal());
    }

    @Test
    public void shippingTax() {
        Invoice invoice = DomainFactory.newInvoiceWithFixedAmountItem(d("40.00"));
        invoice.setShipping(DomainFactory.newShipping(d("10.00"), DomainFactory.newTaxRate("Ship", d("0.0825"))));
        // 40.00 + 10.00 + 10.00 × 0.0825 = 50.825, rounded to 50.83.
        assertAmount("50.83", invoice.getGrandTotal());
        // The formatter shows the rate as a percent, keeping two decimals.
        assertEquals("8.25%", ShippingImpl.ShippingFormatter.formatTaxRate(invoice.getShipping()));

        // a rate above 1 is read as a percent (8.25 -> 0.0825)
        invoice.setShipping(DomainFactory.newShipping(d("10.00"), DomainFactory.newTaxRate("Ship", d("8.25"))));
        assertAmount("50.83", invoice.getGrandTotal());

        // shipping tax is not part of getTaxAmount and is charged even with tax disabled
        invoice.setTaxEnabled(false);
        invoice.recalculate();
        assertAmount("0", invoice.getTaxAmount());
        assertAmount("50.83", invoice.getGrandTotal());

        // shipping with no named rate carries no tax
        invoice.setShipping(DomainFactory.newShipping(d("10.00")));
        assertAmount("50.00", invoice.getGrandTotal());
    }

    @Test
    public void buyerFullName() {
        Invoice invoice = DomainFactory.newEmptyInvoice();
        invoice.setBuyerInfo(DomainFactory.newBuyerInfoBuilder().setFullName("Ada", "Lovelace").build());
        // The builder joins first and last name with a space; with a null last name only the first
        // name is returned.
        assertEquals("Ada Lovelace", invoice.getBuyerInfo().getFullName());
        invoice.setBuyerInfo(DomainFactory.newBuyerInfoBuilder().setFullName("Ada", null).build());
        assertEquals("Ada", invoice.getBuyerInfo().getFullName());
    }

    @Test
    public void lineDiscounts() {
        Invoice invoice = DomainFactory.newEmptyInvoice();
        // a line PercentOff is a fraction: 0.10 off 3 x 12.50 leaves 33.75
        InvoiceItem shirt = DomainFactory.newInvoiceItem("Shirt", "S1", d("12.50"), DomainFactory.newTaxRate("Tax", d("0.08")));
        shirt.setLineItemDiscount(DomainFactory.newDiscount(Discount.Type.PercentOff, d("0.10")));
        invoice.addItem(shirt, 3);
        // 3 × 12.50 = 37.50 less 10% gives 33.75, and 8% tax on it gives 2.70.
        assertAmount("33.75", invoice.getSubTotal());
        assertAmount("2.70", invoice.getTaxAmount());

        InvoiceItem hat = DomainFactory.newInvoiceItem("Hat", "H1", d("20.00"), DomainFactory.newTaxRate("Tax", d("0.08")));
        hat.setLineItemDiscount(DomainFactory.newDiscount(Discount.Type.TotalOff, d("5.00")));
        invoice.addItem(hat, 1);
        // The hat adds 20.00 - 5.00 = 15.00: subtotal 48.75, tax 3.90, total 52.65.
        assertAmount("48.75", invoice.getSubTotal());
        assertAmount("3.90", invoice.getTaxAmount());
        assertAmount("52.65", invoice.getGrandTotal());

        // an amount off above the line total leaves the line out altogether
        hat.setLineItemDiscount(DomainFactory.newDiscount(Discount.Type.TotalOff, d("25.00")));
        invoice.recalculate();
        // With 25.00 off a 20.00 hat, the hat line adds neither price nor tax, so the figures go
        // back to the shirts alone.
        assertAmount("33.75", invoice.getSubTotal());
        assertAmount("2.70", invoice.getTaxAmount());
        assertAmount("36.45", invoice.getGrandTotal());
    }
}
