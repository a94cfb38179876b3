package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.TaxRate;
import com.paypal.merchant.sdk.internal.exception.ValueException;
import com.paypal.merchant.sdk.internal.shopping.amounts.TaxRateImpl;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * InvoiceLineItem is the class implements InvoiceItem.
 *
 */
public final class InvoiceLineItem implements InvoiceItem {

    private String   name;
    private String   inventoryId;
    private BigDecimal price;
    private TaxRate  taxRate;
    private int      order;
    private String   description;
    /**
     * Starts as null. equals and matches treat two null discounts as the same.
     */
    private Discount lineItemDiscount = null;

    /*
     * create the invoice Item with name, inventory id, tax rate and price.
     */
    public InvoiceLineItem(String name, String inventoryId, BigDecimal price, TaxRate taxRate) {
        this.name = name;
        this.inventoryId = inventoryId;
        this.price = price;
        this.taxRate = taxRate;
        // Every constructor sets the sort order to 0.
        this.order = 0;
    }

    /*
     * create the invoice Item and set default tax rate is noTax
     */
    public InvoiceLineItem(String name, String inventoryId, BigDecimal price) {
        this.name = name;
        this.inventoryId = inventoryId;
        this.price = price;
        this.taxRate = TaxRateImpl.noTax;
        this.order = 0;
    }

    /*
     * Create the invoice Item without inventory id, default set it as 0 
     */
    public InvoiceLineItem(String name, BigDecimal price, TaxRate taxRate) {
        this.name = name;
        this.price = price;
        this.taxRate = taxRate;
        this.order = 0;
        // All items built without an inventory id share "0". equals tells them apart by name,
        // price and tax rate, and raises no conflict for them.
        this.inventoryId = "0";
    }

    /*
     * Create the invoice Item without inventory id, default set it as 0, setting default tax rate as noTax 
     */
    public InvoiceLineItem(String name, BigDecimal price) {
        this.name = name;
        this.price = price;
        this.taxRate = TaxRateImpl.noTax;
        this.order = 0;
        this.inventoryId = "0";
    }

    /**
     * get invoice item inventory ID
     */
    public String getInventoryId() {
        return inventoryId;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    /**
     * get the price of InvoiceItem
     */
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * getter for tax rate of InvoiceItem
     *
     */
    public TaxRate getTaxRate() {
        return taxRate;
    }

    /**
     * setter for tax rate of InvoiceItem
     */
    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * getter for the item's name.
     */
    public String getName() {
        return name;
    }

    /**
     * setter for the item's name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * return invoice item sort order
     */
    public int getOrder() {
        return order;
    }

    /**
     * set the order of the invoice item
     */
    public void setOrder(int order) {
        this.order = order;
    }

    public String getDescription() {
        return description;
    }

    /**
     * set the description of the invoice item
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /*
     * 
     * Detect two InvoiceItem are same or not. 
     * 
     * The InvoiceItem are same if 
     *   the inventory ids are equal,
     *   the tax rate are the same,
     *   the price are equal,
     *   the order are same.
     *   
     * Otherwise the two items are different.
     * 
     * Throw ValueException if inventory IDs are the same but the other fields
     * (price and tax rate) are different, unless the id is the "0" of an item built
     * without one; such items are the same only if their names are too.
     */
    public boolean equals(Object obj) {
        // This item's name, price and inventory id getter must be usable, and the
        // other's price must be non-null. Because equals can throw, collection calls such as
        // contains, indexOf and remove can throw ValueException.
        boolean result = false;

        if (obj instanceof InvoiceLineItem) {
            InvoiceLineItem other = (InvoiceLineItem) obj;


            boolean isInventoryIdSame = (this.getInventoryId() == null)
                    ? other.getInventoryId() == null
                    : this.getInventoryId().equals(other.getInventoryId());
        	
            boolean isNameSame  = this.getName().equals(other.getName());
            boolean isTaxRateSame = (this.getTaxRate() == null) ? other.getTaxRate() == null : this.getTaxRate().equals(other.getTaxRate());
            // Uses compareTo, so 1.0 and 1.00 count as the same price.
            boolean isPriceSame = (this.getPrice().compareTo(other.getPrice()) == 0);
            boolean isOrderSame = (this.getOrder() == other.getOrder() );
            boolean isDiscountSame = false;
            if( this.getLineItemDiscount() == null ){
            	if( other.getLineItemDiscount() == null )
            		isDiscountSame = true;
            } else if (other.getLineItemDiscount() != null) {
                isDiscountSame = this.getLineItemDiscount().equals(other.getLineItemDiscount());
            }

            // This check runs before the result is computed. A matching inventory id other than
            // "0" with a different price or tax rate throws instead of returning false. A
            // different order alone does not throw.
            boolean hasNoInventoryId = "0".equals(this.getInventoryId());
            if (isInventoryIdSame && !hasNoInventoryId && (!isTaxRateSame || !isPriceSame)) {
                // same inventory id but the other fields were different
                throw new ValueException(other.getName(),
                    "An item with the same inventory id already exists with either a different name, price or tax value.");
            }

            // The InvoiceItem are same if the tax rate, price, inventory id
            // and order are the same (and the name, for items without an inventory id)
            result = isTaxRateSame && isPriceSame && isInventoryIdSame && isOrderSame && (isNameSame || !hasNoInventoryId);
        }
        return result;
    }

    /**
     * Unlike equals, this ignores inventory id, also compares name and discount, and never throws
     * ValueException. item's price must be non-null.
     */
    public boolean matches(InvoiceItem item) {
    	
        boolean isNameSame  = this.getName().equals(item.getName());
        boolean isTaxRateSame = (this.getTaxRate() == null) ? item.getTaxRate() == null : this.getTaxRate().equals(item.getTaxRate());
        boolean isPriceSame = (this.getPrice().compareTo(item.getPrice()) == 0);
        boolean isOrderSame = (this.getOrder() == item.getOrder() );
        boolean isDiscountSame = false;
        if( this.getLineItemDiscount() == null ){
        	if( item.getLineItemDiscount()  == null){
        		isDiscountSame = true;
        	}
        }else if( item.getLineItemDiscount() != null ){
        	isDiscountSame = this.getLineItemDiscount().equals(item.getLineItemDiscount());
        }
        return isNameSame && isTaxRateSame && isPriceSame && isOrderSame && isDiscountSame;
    }

    /**
     * Hashes the fields equals compares by value (inventory id, price ignoring scale, tax rate),
     * so an equal item finds its quantity in the invoice's map.
     */
    @Override
    public int hashCode() {
        return Objects.hash(inventoryId, price == null ? null : price.stripTrailingZeros(), taxRate);
    }

    public void setLineItemDiscount(Discount discount ){
    	lineItemDiscount = discount;
    }

    public Discount getLineItemDiscount(){
    	return lineItemDiscount;
    }

}
