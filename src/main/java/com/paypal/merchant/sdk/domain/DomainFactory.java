package com.paypal.merchant.sdk.domain;

import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.shopping.amounts.TaxRateImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.ShippingImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.DiscountImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceLineItem;
import com.paypal.merchant.sdk.internal.model.AddressImpl;
import com.paypal.merchant.sdk.internal.model.MerchantImpl;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.model.BuyerInfoImpl;
import com.paypal.merchant.sdk.internal.ManualEntryCardDataImpl;
import com.paypal.merchant.sdk.internal.SecureCreditCardImpl;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONObject;

/**
 * This DomainFactory class is intended to be the main gateway in which clients instantiate domain objects.
 */
public class DomainFactory {
    /**
     * Tag used for errors logged by this factory.
     */
    private static final String LOG_TAG = "PPHSDK.DomainFactory";


    /**
     * Generates an empty invoice. This can be used if the user would like to use a clean invoice
     * instead of starting with a fixed amount.
     */
    public static Invoice newEmptyInvoice() {
        return new InvoiceImpl();
    }

    /**
     * generates a new invoice with a fixed amount item. This invoice will be set to
     * the provided amount.
     *
     * @param fixedAmount BigDecimal total amount of the invoice.
     *
     */
    public static Invoice newInvoiceWithFixedAmountItem(BigDecimal fixedAmount) {
        // The invoice holds one untaxed item with quantity 1, so the given amount is its only line
        // price.
        InvoiceImpl returnable = new InvoiceImpl();
        // The inventory id "0" is fixed for every invoice built here.
        InvoiceItem fixedItem = DomainFactory.newInvoiceItem("Fixed Amount Item", "0", fixedAmount);
        returnable.addItem(fixedItem, 1);
        return returnable;
    }

    /**
     * return an Invoice object for the given id; its details are fetched asynchronously.
     */
    public static Invoice newInvoiceFromId(final String id) {
        // Only the id is set before the fetch starts; the invoice is returned without waiting for
        // it.
        final InvoiceImpl returnable = new InvoiceImpl();
       returnable.setInvoiceId(id);
       // The success callback does nothing, and failures are only logged, so the caller gets no
       // signal either way.
       returnable.fetchInvoice(new DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>>() {
           @Override
           public void onSuccess(Boolean modelObject) {
           }

           @Override
           public void onError(PPError<PPError.BasicErrors> returnableError) {
               SdkLogger.logError(LOG_TAG,
                       "Unable to get invoice from id. id = "+id+" error = "+returnableError.getDetailedMessage());
           }
       });

       return returnable;
    }

    public static ManualEntryCardData newManualEntryCardData(String cardNumber, String expirationMonth, String expirationYear ){
       // Month and year are joined into one expiry string, without checks; the CVV is set later.
       return new ManualEntryCardDataImpl(cardNumber, expirationMonth + expirationYear, null);
    }

    public static SecureCreditCard newSecureCreditCard(JSONObject secureData,
                                                         SecureCreditCard.DataSourceType sourceType, String cardNumberEntered){
         // Builds the card from the secure data, its source type and the number as entered.
         return new SecureCreditCardImpl.Builder()
                 .withSecureData(secureData).withDataSourceType(sourceType).withRawCardNumber(cardNumberEntered).build();
        
    }

    /**
     * Generates an object defining the TaxRate that may be associated with a particular InvoiceItem.
     *  See {@link TaxRate} for information about this class.
     *
     * @param taxRate BigDecimal that represents the tax rate.
     */
    public static TaxRate newTaxRate(BigDecimal taxRate) {
        return new TaxRateImpl(taxRate);
    }

    /**
     * Generates an object defining the TaxRate that may be associated with a particular InvoiceItem.
     *  See {@link TaxRate} for information about this class.
     *
     * @param taxRateName The name to associate with the particular tax rate. For example, "A" or "B".
     * @param taxRate BigDecimal that represents the tax rate.
     */
    public static TaxRate newTaxRate(String taxRateName, BigDecimal taxRate) {
        return new TaxRateImpl(taxRateName, taxRate);
    }

    /**
     * The inventoryId overload also ties the tax rate to an inventory entry.
     */
    public static TaxRate newTaxRate(long inventoryId, String taxRateName, BigDecimal taxRate) {
        return new TaxRateImpl(inventoryId, taxRateName, taxRate);
    }

    public static Shipping newShipping(BigDecimal shippingCost) {
        return new ShippingImpl(shippingCost);
    }

    public static Shipping newShipping(BigDecimal shippingCost, TaxRate taxRate) {
        // Returns null when the tax rate has no name, so callers must check the result. A null
        // taxRate throws NullPointerException.
        if (taxRate.getName() == null) {
            return null;
        }

        return new ShippingImpl(shippingCost, taxRate);
    }

    /**
     * Generates a new instance of {@link InvoiceItem}.
     *
     * InvoiceItem represents a distinct line item on an Invoice.
     *
     * @param name The text string that represents the item on the saleable section
     *             of the invoice.
     * @param inventoryId An arbitrary string that identifies this item on
     *                    your inventory tracking system.
     * @param price The price to associate with this item.
     * @param tax The TaxRate that applies for this item, if any. See {@link TaxRate}
     *            for information.
     *
     */
    public static InvoiceItem newInvoiceItem(String name, String inventoryId, BigDecimal price, TaxRate tax) {
        // A null tax means the item carries no tax.
        return new InvoiceLineItem(name, inventoryId, price, tax);
    }

    /**
     * Generates a new instance of {@link InvoiceItem} as {@link #newInvoiceItem(String, String, java.math.BigDecimal, com.paypal.merchant.sdk.domain.shopping.TaxRate)}
     * that has no tax associated with it. The caller may set any tax configuration
     * on the InvoiceItem by using the <code>setTaxRate</code> method.
     */

    public static InvoiceItem newInvoiceItem(String name, String inventoryId, BigDecimal price){
        // The tax can be set afterwards through setTaxRate.
        return new InvoiceLineItem(name, inventoryId, price);
    }

    /**
     * The type decides how value is read.
     */
    public static Discount newDiscount(Discount.Type type, BigDecimal value){
        return new DiscountImpl(type, value);
    }

    /**
     * Generates a new Merchant object. For more information on using a Merchant, see {@link Merchant}.
     *
     * @param email An email address that represents the Merchant.
     * @param businessName Name of the business.
     * @param sellerBillingAddress The address of the company.
     * @param contactTelephoneNumber A telephone number that represents a point of contact
     *                               for the caller.
     * @param currency The currency associated with the merchant account.
     * @param merchantId The identifier of the merchant account.
     */
    public static Merchant newMerchant(String email, String businessName, Address sellerBillingAddress,
                                       String contactTelephoneNumber, Currency currency, String merchantId){
        MerchantImpl merchant = new MerchantImpl(businessName, null, sellerBillingAddress,
                email, currency, contactTelephoneNumber);
        merchant.setMerchantId(merchantId);
        return merchant;
    }

    /**
     * Returns a fresh builder each call; nothing is shared between addresses.
     */
    public static Address.Builder newAddressBuilder() {
        return new AddressImpl.AddressBuilder();
    }

    /**
     * Returns a fresh builder each call.
     */
    public static BuyerInfo.Builder newBuyerInfoBuilder() {
        return new BuyerInfoImpl.BuyerInfoBuilder();
    }
}
