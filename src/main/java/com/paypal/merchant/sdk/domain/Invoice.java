package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.Tip;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Invoice represents the details of a particular instance of a good that is being exchanged between the merchant who
 * owns the device and the customer.
 * </p>
 */
public interface Invoice {

    BigDecimal getGrandTotal();

    BigDecimal getSubTotal();

    Discount getDiscount();
    void setDiscount(Discount discount);

    BigDecimal getDiscountTotal();

    BigDecimal getTipAmount();
    void setTip(Tip tip);
    Tip getTip();

    boolean getTaxEnabled();
    void setTaxEnabled(boolean isEnabled);

    BigDecimal getTaxAmount();

    List<InvoiceItem> getItems();

    InvoiceItem getItemById(String inventoryId);

    String getId();

    /**
     * Quantities are keyed by the item object itself and held as long.
     */
    HashMap<InvoiceItem, Long> getItemQuantities();

    long getQuantityForItem(InvoiceItem item);

    void clearAllItems();

    long getTotalOfAllQuantities();

    void setQuantityForItem(InvoiceItem item, long newQuantity);

    void addItem(InvoiceItem item, long quantity);

    /**
     * Callers choose whether an item already on the invoice is merged or added again; the
     * two-argument form leaves the choice to the implementation.
     */
    void addItem(InvoiceItem item, long quantity, boolean mergeExisting);

    void removeItem(InvoiceItem item);

    /**
     * Totals such as getGrandTotal and getTaxAmount depend on this being run after changes.
     */
    public void recalculate();

    /**
     * Returns a separate Invoice instance.
     */
    Invoice getCopy();

    void setShipping(Shipping shipping);

    Shipping getShipping();

    BuyerInfo getBuyerInfo();

    void setBuyerInfo(BuyerInfo buyerInfo);

    String getBuyerEmail();

    void setBuyerEmail(String buyerEmail);

    /**
     * @return the merchant-definition that the User has supplied to the
     *         Invoice.
     */
    Merchant getSeller();

    /**
     * Stores a free form string on the object that is used by
     * merchants to track their relationship with the end user.
     * @param referrerCode a string that defines a relationship
     *                     maintained by the merchant.
     */
    void setReferrerCode(String referrerCode);
    String getReferrerCode();

    void setCashierId(String cashierId);
    String getCashierId();

    /**
     * Sets a custom amount and memo on the invoice instead of itemized billing.
     */
    void setCustomAmount(BigDecimal customAmount, String customMemo);
    String getMemo();

    String getCardLastFour();

    PaymentMethod getPaymentMethod();

    public static class Formatter {

        public static String formatTotalAsString(Invoice invoice) {
            // Uses the default locale and BigDecimal HALF_UP rounding: 12.345 gives "12.35", or
            // "12,35" under a comma-decimal locale.
            return String.format("%.2f", invoice.getGrandTotal());
        }
    }

    void setDueDate(Date invoiceDueDate);
    Date getDueDate();

    Date getInvoiceDate();

    /**
     * @return the JSON representation of this invoice.
     */
    String getAsJSON();

    void save(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> oHandler);

    void send(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> oHandler);

    void cancel(DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> oHandler);

    /**
     * Together with getTaxCalculatedAfterDiscount, decides how getTaxAmount is reached.
     */
    public boolean getTaxInclusive();

    public void setTaxInclusive(boolean taxInclusive);

    public boolean getTaxCalculatedAfterDiscount();

    public void setTaxCalculatedAfterDiscount(boolean calculateTaxAfterDiscount);
}
