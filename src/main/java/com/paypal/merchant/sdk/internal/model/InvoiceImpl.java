/*
 * Holds an invoice's line items and their quantities, plus discount, shipping, tip and tax
 * settings, and keeps the subtotal, discount total, tax and grand total current by calling
 * recalculate after most pricing changes. The nested Calculator does the arithmetic, rounding to
 * two places with HALF_UP, and reads the invoice back through its getters, so recalculate must
 * fill subTotal, discountTotal and taxAmount before it computes the grand total. Builder collects
 * the pricing fields, builds through the no-argument constructor, and then recalculates; getCopy
 * and toBuilder both start from an existing invoice. Fetch, save, send and cancel go through the
 * InvoiceManager singleton, and their callbacks copy the returned id, URL and number into this
 * object before reporting true, or the first error, to the caller's handler. Status, payment
 * terms, dates, buyer and transaction records are kept alongside the amounts.
 */
package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.domain.BuyerInfo;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Invoice;
import com.paypal.merchant.sdk.domain.InvoiceItem;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.PaymentMethod;
import com.paypal.merchant.sdk.domain.PaymentTerms;
import com.paypal.merchant.sdk.domain.TransactionRecord;
import com.paypal.merchant.sdk.domain.shopping.Discount;
import com.paypal.merchant.sdk.domain.shopping.Shipping;
import com.paypal.merchant.sdk.domain.shopping.Tip;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.TransactionRecordImpl;
import com.paypal.merchant.sdk.internal.exception.ErrorResponseException;
import com.paypal.merchant.sdk.internal.exception.ValueException;
import com.paypal.merchant.sdk.internal.logging.AmountFormatter;
import com.paypal.merchant.sdk.internal.logging.StringUtils;
import com.paypal.merchant.sdk.internal.shopping.amounts.DiscountImpl;
import com.paypal.merchant.sdk.internal.shopping.amounts.ShippingImpl;
import com.paypal.merchant.sdk.internal.network.InvoiceManager;
import com.paypal.merchant.sdk.internal.network.ResponseCallback;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class InvoiceImpl implements Invoice {


	@Override
	public BigDecimal getGrandTotal() {
        return grandTotal;
    }	
    
	@Override
	public BigDecimal getSubTotal() {
    	return subTotal;
    }

    @Override
	public Discount getDiscount() {
        return discount;
    }

    @Override
	public void setDiscount(Discount discount_) {
    	discount = discount_;
    	// Setting the discount recalculates right away, so getGrandTotal and getDiscountTotal
    	// reflect the new value as soon as this call returns.
    	recalculate();
    }
    @Override
	public Shipping getShipping() {
    	return shipping;
    }

    @Override
	public void setShipping(Shipping shipping_) {
    	shipping = shipping_;
    	recalculate();
    }        

    @Override
	public Merchant getSeller() {
    	return seller;
    }
    
       
    @Override
	public void setCustomAmount(BigDecimal value, String label) {
        // Only the value and label are stored; no total in this class reads them, and no
        // recalculation runs.
        this.customAmount = value;
        this.customAmountLabel = label;
    }    

	@Override
	public String getMemo() {
		return memo;
	}

	@Override
	public String getCardLastFour() {
		// No card data is stored in this class, so this always returns null.
		return null;
	}

	@Override
	public String getId() {
		return this.invoiceId;
	}

	@Override
	public String getAsJSON() {
		// Serialization is delegated to the manager's JSON builder, which reads this invoice as it
		// stands; the totals are not recalculated first.
		return InvoiceManager.InvoiceJsonBuilder.toJson(this).toString();
	}
	
	public void fetchInvoice(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> result) {
		// With no handler there is nowhere to report the outcome, so no request is made at all.
		if (null == result) {
			return;
		}
		
		InvoiceManager.getInstance().getInvoice(this, new ResponseCallback<InvoiceImpl>() {
			
			@Override
			public void invoke(InvoiceImpl invoice) {
				// isSuccess, hasErrors and getErrors belong to the callback. The handler gets true
				// on success, a Failure error built from the first error response if there are
				// errors, or an Unknown error otherwise.
				if (isSuccess()) {
					result.onSuccess(true);
				} else if (hasErrors()) {
					ErrorResponseException errorResponse = this.getErrors().get(0);
					result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, errorResponse.getErrorCode(), errorResponse.getMessage()));
				} else {
					result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));
				}
			}
		});
	}
	
	@Override
	public void save(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> result) {
		InvoiceManager.getInstance().saveInvoice(this, new ResponseCallback<PaymentResult>() {
			
			// Inside this callback, isSuccess, hasErrors and getErrors belong to the callback, not
			// to the invoice. On success the result's invoice id, URL and number become
			// invoiceId, invoiceUrl and invoiceNumber.
			@Override
			public void invoke(PaymentResult summary) {
				
				if (isSuccess() && null != summary) {
					invoiceId = summary.getInvoiceId();
					invoiceUrl = summary.getInvoiceUrl();
					invoiceNumber = summary.getInvoiceNumber();
					result.onSuccess(true);
				} else {
					if (hasErrors()) {
						ErrorResponseException errorResponse = this.getErrors().get(0);
						result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, errorResponse.getErrorCode(), errorResponse.getMessage()));
					} else {
						result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));						
					}
				}
			}
		});
	}

	@Override
	public void send(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> result) {
		// Like save, but invoiceNumber is left unchanged on success.
		InvoiceManager.getInstance().sendInvoice(invoiceId, new ResponseCallback<PaymentResult>() {
					
					@Override
					public void invoke(PaymentResult summary) {
						
						if (isSuccess() && summary != null) {
							invoiceId = summary.getInvoiceId();
							invoiceUrl = summary.getInvoiceUrl();
							result.onSuccess(true);
						} else {
							if (hasErrors()) {
								ErrorResponseException errorResponse = this.getErrors().get(0);
								result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, errorResponse.getErrorCode(), errorResponse.getMessage()));
							} else {
								result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));						
							}
						}
					}
				});
		
	}
	
	@Override
	public void cancel(final DefaultResponseHandler<Boolean, PPError<PPError.BasicErrors>> result) {
		
		// On success this updates the id, URL and number like save does. On failure it reports a
		// Failure error built from the first error response, or an Unknown error when there are
		// none.
		InvoiceManager.getInstance().cancelInvoice(invoiceId,  new ResponseCallback<PaymentResult>() {
					
					@Override
					public void invoke(PaymentResult summary) {
						
						if (isSuccess() && summary != null) {
							invoiceId = summary.getInvoiceId();
							invoiceUrl = summary.getInvoiceUrl();
							invoiceNumber = summary.getInvoiceNumber();
							result.onSuccess(true);
						} else {
							if (hasErrors()) {
								ErrorResponseException errorResponse = this.getErrors().get(0);
								result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Failure, errorResponse.getErrorCode(), errorResponse.getMessage()));
							} else {
								result.onError(new PPError<PPError.BasicErrors>(PPError.BasicErrors.Unknown, "An unknown error occurred while performing this operation."));						
							}
						}
					}
				});
		
	}
	
	@Override
	public BigDecimal getTipAmount() {
		if (tip != null) {
			// The tip is worked out against the current subTotal, so it is only as up to date as
			// the last recalculate.
			return Tip.Tools.calculateTipAmount(tip, this.subTotal);
		} else {
			return BigDecimal.ZERO;
		}
	}	
	/**
	 * Starts as null. Every recalculate replaces it with the sum of the discounted line totals.
	 */
	private BigDecimal subTotal = null;
	

	


	public int getVersion() {
		return version;
	}
    
    public void setVersion(int version) {
    	this.version = version;
    }

	@Override
	public void setTip(Tip tip) {
		this.tip = tip;
		recalculate();	
	}

	@Override
	public Tip getTip() {
		return tip;
	}
	
	/**
	 * Whole-invoice discount from the last recalculate. It is taken from the subtotal when tax is
	 * figured after the discount or tax is inclusive, and from subtotal plus tax otherwise.
	 */
	private BigDecimal discountTotal = BigDecimal.ZERO;

	@Override
	public boolean getTaxEnabled() {
		return this.taxEnabled;
	}

	@Override
	public void setTaxEnabled(boolean enabled) {
		// Unlike the other tax setters this does not recalculate, so grandTotal only picks up the
		// new flag at the next recalculate.
		this.taxEnabled = enabled;
	}


	@Override
	public BigDecimal getTaxAmount() {

		if (taxAmount != null) {
			// Before any recalculate the field is null, so callers such as calculateTotal get zero
			// instead.
			return taxAmount;
		} else {
			return BigDecimal.ZERO;
		}

	}	
	
	//--------------------------
	// Item Manipulations
	//--------------------------
	
	
	@Override
	public void clearAllItems() {
		// Both collections are cleared together, which keeps the list and the quantity map in
		// step.
		items.clear();
		itemQuantities.clear();
		recalculate();
	}

	@Override
	public long getTotalOfAllQuantities() {
		return sumQuantities();
	}

	@Override
	public List<InvoiceItem> getItems() {
		// Both getters return shallow copies, so changing the returned list or map leaves the
		// invoice unchanged, while the item objects themselves are shared.
		return new ArrayList<InvoiceItem>(items);
	}
	
	@Override
	public HashMap<InvoiceItem, Long> getItemQuantities() {
		return new HashMap<InvoiceItem,Long>(itemQuantities);
	}
	
	@Override
	public void addItem(InvoiceItem item, long quantity, boolean recalculate) {
		// Items are matched by equals. A new item is stored with its quantity, and a repeat goes
		// through adjustQuantity, which adds the quantities.
		if (!this.items.contains(item)) {
			this.items.add(item);
			this.itemQuantities.put(item,quantity);
		} else {
			adjustQuantity(item, quantity);
		}
		
		if (recalculate) {
			recalculate();
		}
	}
	public void addMatchingItem(InvoiceItem item, long quantity, boolean recalculate) {
		// The cast requires an InvoiceLineItem. The first existing item that the new one matches
		// receives the quantity, so a matching but unequal item does not create a new line.
		InvoiceLineItem li=(InvoiceLineItem)item;
		InvoiceItem match=null;
		for(InvoiceItem existingItem:items) {
			if (li.matches(existingItem)) {
				match=existingItem;
				break;
			}
		}
		if (match==null) {
			items.add(item);
			this.itemQuantities.put(item,quantity);
		} else {
			adjustQuantity(match, quantity);
		}
		
		if (recalculate) {
			recalculate();
		}
	}
	private void adjustQuantity(InvoiceItem item, long quantity) {
		// The quantity added may be negative. For example, 2 plus -2 gives 0 and removes the item,
		// while 2 plus -3 leaves -1 in place, because only an exact zero removes it.
		long newQuantity=quantity+this.getQuantityForItem(item);
		if (newQuantity==0) {
			items.remove(item);
			itemQuantities.remove(item);
		} else {
			itemQuantities.put(item,newQuantity);
		}
	}
	@Override
	public void addItem(InvoiceItem item, long quantity) {
		// The two-argument form always recalculates.
		this.addItem(item, quantity, true);
	}
	public void addItemAndRecalculate(InvoiceItem item, long quantity) {
		addMatchingItem(item,quantity,true);
	}
	
	
	public long sumQuantities() {
		long ret=0;
		// Quantities are summed over the items in the list, so a quantity stored for an item not
		// in the list is not counted.
		for(InvoiceItem item:getItems()) {
			ret+=getQuantityForItem(item);
		}
		return ret;
	}
	
	@Override
	public void removeItem(InvoiceItem item) {
		// This does not recalculate, so the totals stay stale until something calls recalculate.
		this.items.remove(item);		
		this.itemQuantities.remove(item);		
	}

	@Override
	public void setQuantityForItem(InvoiceItem item, long quantity) {
		// Only the map is written. An item that is not in the list gains a quantity but stays out
		// of every total, because the totals iterate the list.
		this.itemQuantities.put(item,quantity);				
		recalculate();
	}


	@Override
	public long getQuantityForItem(InvoiceItem item) {
		// An unknown item reports 0, never null, so callers can unbox the result safely.
		if (!this.itemQuantities.containsKey(item)) {
			return 0;
		} else {
			return this.itemQuantities.get(item); 
		}
		
	}


	public InvoiceImpl.Builder toBuilder() {
		return new InvoiceImpl.Builder(this);
	}


	public String getNotes() {
		return this.notes;
	}


	@Override
	public Invoice getCopy() { 
		// The copy keeps only the pricing fields. Ids, memo, notes, buyer, dates and status come
		// from the no-argument constructor that build uses.
		return new InvoiceImpl.Builder(this).build();
	}


	@Override
	public boolean getTaxInclusive() {
		return this.taxInclusive;
	}

	@Override
	public boolean getTaxCalculatedAfterDiscount() {
		return this.taxAfterDiscount;
	}
	
	@Override
	public void setTaxInclusive(boolean value) {
	    // Don't recalculate needlessly.
		if (taxInclusive != value) {
		    taxInclusive = value;
		    this.recalculate();
		}
	}

	@Override
	public void setTaxCalculatedAfterDiscount(boolean value) { 
	    // This switches recalculate between its two orders of tax and discount, so a real change
	    // recalculates.
	    if (taxAfterDiscount != value) {
	        taxAfterDiscount = value;
	        this.recalculate();
	    }
	}	
	
	@Override
	public void recalculate() {
		// The subtotal comes first because both discount methods and both tax methods read it.
		subTotal=Calculator.calculateSubTotal(this);
        
        // When tax is inclusive or figured after the discount, the discount is taken from the
        // subtotal alone and the tax is computed afterwards from it. Otherwise tax is computed
        // first, and a percent discount applies to subtotal plus tax.
        if (getTaxCalculatedAfterDiscount() || getTaxInclusive()) {
            discountTotal = computeDiscount(subTotal);
        } else {
            // Only reached when both flags are false, so calculateTax skips line discounts here
            // and uses the exclusive formula.
            taxAmount = Calculator.calculateTax(this);
            discountTotal = computeDiscountWithTax(subTotal, taxAmount);
        }

		if (getTaxCalculatedAfterDiscount() || getTaxInclusive()) {
			// This must follow computeDiscount, because it spreads discountTotal over the lines in
			// proportion to each line's share of the subtotal.
			taxAmount = Calculator.calculateTaxWithDiscount(this, discountTotal, subTotal); 
		}
		
		// calculateTotal reads subTotal, taxAmount and discountTotal back through the getters, so
		// it has to run last.
		grandTotal = Calculator.calculateTotal(this, taxEnabled);		
	}	
	@Override
	public InvoiceItem getItemById(String id) {
		InvoiceItem ret=null;
		for(InvoiceItem item:items) {
			// Returns the first item in list order whose inventory id equals id, or null if none
			// does.
			if (item.getInventoryId().equals(id)) {
				ret=item;
				break;
			}
		}
		return ret;
	}
	@Override
	public BigDecimal getDiscountTotal() {
		return discountTotal;
	}

	
    /**
     * A TotalOff value is returned unchanged. Any other type is a percent of subTotal, rounded
     * HALF_UP to cents: 10 off 45.55 gives 4.555, which becomes 4.56. Zero when there is no
     * discount, the discount is not applied, or its value is zero.
     */
    private BigDecimal computeDiscount(BigDecimal subTotal) {
        final RoundingMode rounding = RoundingMode.HALF_UP;
        final int scale = 2;
        
        BigDecimal ret = BigDecimal.ZERO;
        Discount discount = getDiscount();

        // isApplied is checked on the field, which is the same object as the local copy taken just
        // above.
        if (discount != null && DiscountImpl.DiscountChecks.isApplied(this.discount)) {
            final BigDecimal discountValue = discount.getValue();
            if (AmountFormatter.isZero(discountValue)) {
                return ret;
            }

            if (discount.getType() == Discount.Type.TotalOff) {
                ret = discountValue;
            } else {
                ret = discountValue.multiply(new BigDecimal("0.01")).multiply(subTotal).setScale(scale, rounding);
            }
        }

        return ret;
    }	
    
    /**
     * Same rules as computeDiscount, except a percent is applied to subtotal plus tax. For
     * example, 10 percent of 100.00 plus 8.25 is 10.825, which rounds HALF_UP to 10.83.
     */
    private BigDecimal computeDiscountWithTax(BigDecimal subTotal, BigDecimal tax) {
        final RoundingMode rounding = RoundingMode.HALF_UP;
        final int scale = 2;
        
        BigDecimal ret = BigDecimal.ZERO;
        Discount discount = getDiscount();

        if (discount != null && DiscountImpl.DiscountChecks.isApplied(this.discount)) {
            final BigDecimal discountValue = discount.getValue();
            if (AmountFormatter.isZero(discountValue)) {
                return ret;
            }

            if (discount.getType() == Discount.Type.TotalOff) {
                ret = discountValue;
            } else {
                ret = discountValue.multiply(new BigDecimal("0.01")).multiply(subTotal.add(tax)).setScale(scale, rounding);
            }
        }

        return ret;
    }
    
    //-- Objects methods
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // BigDecimal fields are compared with compareTo, so 1.0 equals 1.00. Quantities, buyer,
        // dates and ids are not compared.
        if (!(o instanceof InvoiceImpl)) return false;

        InvoiceImpl that = (InvoiceImpl) o;

        if (finalized != that.finalized) return false;
        if (taxEnabled != that.taxEnabled) return false;
        if (taxInclusive != that.taxInclusive) return false;
        if (discount != null ? !discount.equals(that.discount) : that.discount != null) return false;
        if (adjustedTotal != null ? !adjustedTotal.equals(that.adjustedTotal) : that.adjustedTotal != null)
            return false;
        if (grandTotal != null ? (grandTotal.compareTo(that.grandTotal) != 0) : that.grandTotal != null)
            return false;
        if (items != null ? !items.containsAll(that.items) : that.items != null) return false; // here we don't care about the order of the items in the list
        if (shipping != null ? !shipping.equals(that.shipping) : that.shipping != null) return false;
        if (subTotal != null ? (subTotal.compareTo(that.subTotal) != 0) : that.subTotal != null)
            return false;
        if (taxAmount != null  ? taxAmount.compareTo(that.taxAmount) != 0 : that.taxAmount != null)
            return false;
        if (tip != null ? !tip.equals(that.tip) : that.tip != null) return false;

        if (this.notes != null ? !this.notes.equals(that.notes) : that.notes != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are combined with the usual multiply-by-31 pattern, starting from the item list.
        int result = items != null ? items.hashCode() : 0;
        result = 31 * result + (itemQuantities != null ? itemQuantities.hashCode() : 0);
        result = 31 * result + (discount != null ? discount.hashCode() : 0);
        result = 31 * result + (shipping != null ? shipping.hashCode() : 0);
        result = 31 * result + (subTotal != null ? subTotal.hashCode() : 0);
        result = 31 * result + (taxAmount != null ? taxAmount.hashCode() : 0);
        result = 31 * result + (grandTotal != null ? grandTotal.hashCode() : 0);
        result = 31 * result + (adjustedTotal != null ? adjustedTotal.hashCode() : 0);
        result = 31 * result + (tip != null ? tip.hashCode() : 0);
        result = 31 * result + (tip != null ? tip.hashCode() : 0);
        result = 31 * result + (finalized ? 1 : 0);
        result = 31 * result + (taxEnabled ? 1 : 0);
        result = 31 * result + (taxInclusive ? 1 : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        return result;
    }




	//------------
	public static class Builder {

		/**
		 * Builder state is copied into the invoice by reference when build runs.
		 */
		private List<InvoiceItem> items = new ArrayList<InvoiceItem>();
		HashMap<InvoiceItem, Long> itemQuantities = new HashMap<InvoiceItem,Long>();
		private Discount discount ;
		private Shipping shipping ;
		private BigDecimal subTotal;
		private BigDecimal taxAmount;
		private Tip tip;
		private boolean taxEnabled;
		private boolean taxInclusive;
		private boolean taxAfterDiscount;

		public Builder() {
			// Defaults match the field initializers of InvoiceImpl: no discount, no shipping, tax
			// enabled, tax exclusive, tax after the discount, and a zero amount tip.
			this.discount = DiscountImpl.noDiscount;
			this.shipping = ShippingImpl.noShipping;
			this.taxEnabled = true;
			this.taxInclusive = false;
			this.taxAfterDiscount = true;
			this.tip= new Tip(Tip.Type.AMOUNT, BigDecimal.ZERO);
		}


		private Builder(Invoice invoice) {
			this.discount = invoice.getDiscount(); 
			this.shipping = invoice.getShipping();
			// For an InvoiceImpl source, getItems and getItemQuantities return new collections, so
			// the builder does not share them with the source.
			this.items = invoice.getItems();
			this.itemQuantities = invoice.getItemQuantities();
			this.subTotal = invoice.getSubTotal();
			this.taxEnabled = invoice.getTaxEnabled();
			this.tip = invoice.getTip();
			this.taxAmount = invoice.getTaxAmount();
			this.shipping = invoice.getShipping();
			this.taxInclusive = invoice.getTaxInclusive();
			this.taxAfterDiscount = invoice.getTaxCalculatedAfterDiscount();
		}

		public InvoiceImpl build() { 
			// The no-argument constructor sets the seller, buyer, payment terms, dates and DRAFT
			// status before the pricing fields are copied over.
			InvoiceImpl invoice = new InvoiceImpl();

			invoice.discount = discount;
			invoice.items = items;
			invoice.subTotal = subTotal;
			invoice.taxEnabled=taxEnabled;
			invoice.tip=tip;
			invoice.taxAmount=taxAmount; 
			invoice.shipping=shipping;
			invoice.itemQuantities=itemQuantities;
			invoice.taxInclusive = taxInclusive;
			invoice.taxAfterDiscount = taxAfterDiscount;

			// recalculate always replaces subTotal and taxAmount, so values passed to setSubTotal
			// or carried from a source invoice do not survive build.
			invoice.recalculate();

			return invoice;
		}

		public InvoiceImpl.Builder setTaxEnabled(boolean enabled) {
			taxEnabled=enabled;
			return this;
		}


	    /**
	     * Sets whether tax will be included in the item price.
	     * 
	     * @param inclusive When true, tax is included in the item price, otherwise tax is added on top of it.
	     * 
	     */
	    public InvoiceImpl.Builder setTaxInclusive(boolean inclusive) {
	        taxInclusive = inclusive;
	        return this;
	    }

	    public InvoiceImpl.Builder setTaxCalculatedAfterDiscount(boolean value) {
	        taxAfterDiscount = value;
	        return this;
	    }
	    
		public InvoiceImpl.Builder setSubTotal(BigDecimal subTotal) {
			this.subTotal = subTotal;
			return this;
		}


		public InvoiceImpl.Builder setDiscount(Discount discount) {
			this.discount = discount;
			return this;
		}


		public InvoiceImpl.Builder setTip(Tip tip) {
			this.tip = tip;
			return this;
		}

		public InvoiceImpl.Builder addItem(InvoiceItem item, long quantity) {
			if (!this.items.contains(item)) {
				this.items.add(item);
				this.itemQuantities.put(item, quantity);
			} else {
				// Repeats are summed the same way as in InvoiceImpl.addItem, and an exact zero
				// removes the item.
				long newQuantity = quantity + this.itemQuantities.get(item);
				if (newQuantity == 0) {
					this.items.remove(item);
					this.itemQuantities.remove(item);
				} else {
					this.itemQuantities.put(item,newQuantity);
				}
			}
			return this;
		}



		public InvoiceImpl.Builder setShipping(Shipping shipping) {
			this.shipping = shipping;
			return this;
		}

	}

	/**
	 * Amount calculations for an invoice.
	 */
	public static class Calculator {

		public static BigDecimal calculateSubTotal(Invoice invoice) {
			final RoundingMode rounding = RoundingMode.HALF_UP;
			final int scale = 2;
			BigDecimal ret = BigDecimal.ZERO;
			for (InvoiceItem item : invoice.getItems()) {
				BigDecimal price = item.getPrice();
				Long quantity = invoice.getQuantityForItem(item);
				// Each line is price times quantity, for example 10.00 times 3 is 30.00.
				BigDecimal lineTotal = price.multiply(new BigDecimal(quantity.longValue()));
				Discount lineItemDiscount = item.getLineItemDiscount();
				if (lineItemDiscount != null) {
					BigDecimal lineDiscount;
					if (lineItemDiscount.getType() == Discount.Type.PercentOff) {
						// The percent value is multiplied in as it is, with no division by 100:
						// 30.00 times 0.10 gives 3.00, which leaves 27.00.
						lineDiscount = lineTotal.multiply(lineItemDiscount.getValue()).setScale(scale, rounding);
					} else {
						lineDiscount = lineItemDiscount.getValue();
						// a fixed discount above the line total leaves the line out of the subtotal
						if (lineDiscount.compareTo(lineTotal) > 0) {
							continue;
						}
					}
					// A fixed discount of 5.00 on a 30.00 line leaves 25.00.
					lineTotal = lineTotal.subtract(lineDiscount);
				}
				ret = ret.add(lineTotal);
			}
			return ret;
		}

		public static BigDecimal calculateTax(Invoice invoice) {
			BigDecimal ret = BigDecimal.ZERO;
			final RoundingMode rounding = RoundingMode.HALF_UP;
			final int scale = 2;
			for (InvoiceItem item : invoice.getItems()) {
				BigDecimal price = item.getPrice();
				Long quantity = invoice.getQuantityForItem(item);
				BigDecimal lineTotal = BigDecimal.ZERO;
				// A zero price leaves lineTotal at zero, so the line adds no tax.
				if (!AmountFormatter.isZero(price)) {
					lineTotal = price.multiply(new BigDecimal(quantity.longValue()));
					// Line discounts reduce the taxable amount only when tax is figured after the
					// discount.
					if (invoice.getTaxCalculatedAfterDiscount()) {
						Discount lineItemDiscount = item.getLineItemDiscount();
						if (lineItemDiscount != null) {
							if (lineItemDiscount.getType() == Discount.Type.PercentOff) {
								lineTotal = lineTotal.subtract(lineTotal.multiply(lineItemDiscount.getValue())
										.setScale(scale, rounding));
							} else {
								BigDecimal discountValue = lineItemDiscount.getValue();
								if (discountValue.compareTo(lineTotal) > 0) {
									// A fixed discount larger than the line clamps the taxable
									// amount to zero, so tax never goes negative.
									lineTotal = BigDecimal.ZERO;
								} else {
									lineTotal = lineTotal.subtract(discountValue);
								}
							}
						}
					}
				}
				// Lines with no rate, or a zero rate, add nothing.
				if (item.getTaxRate() != null && item.getTaxRate().getRateAsPercent().compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal rate = item.getTaxRate().getRate();
					BigDecimal amount = lineTotal.setScale(scale, rounding);
					BigDecimal scaledRate = rate.setScale(4, rounding);
					BigDecimal tax;
					if (invoice.getTaxInclusive()) {
						// Inclusive tax is the part of the amount above amount divided by (1 +
						// rate): 110.00 divided by 1.1000 is 100.0000, so the tax is 10.00.
						tax = amount.subtract(amount.divide(scaledRate.add(BigDecimal.ONE), 4, rounding)).setScale(scale, rounding);
					} else {
						// Exclusive tax is amount times rate: 100.00 times 0.0825 gives 8.25.
						tax = amount.multiply(scaledRate).setScale(scale, rounding);
					}
					ret = ret.add(tax);
				}
			}
			return ret;
		}

		public static BigDecimal calculateTaxWithDiscount(Invoice invoice, BigDecimal discountTotal, BigDecimal subTotal) {
			BigDecimal ret = BigDecimal.ZERO;
			final RoundingMode rounding = RoundingMode.HALF_UP;
			final int scale = 2;
			for (InvoiceItem item : invoice.getItems()) {
				BigDecimal price = item.getPrice();
				Long quantity = invoice.getQuantityForItem(item);
				BigDecimal lineTotal = BigDecimal.ZERO;
				if (!AmountFormatter.isZero(price)) {
					// Line discounts always apply here, with no check of the after-discount flag,
					// following the same clamping rules as calculateTax.
					lineTotal = price.multiply(new BigDecimal(quantity.longValue()));
					Discount lineItemDiscount = item.getLineItemDiscount();
					if (lineItemDiscount != null) {
						if (lineItemDiscount.getType() == Discount.Type.PercentOff) {
							lineTotal = lineTotal.subtract(lineTotal.multiply(lineItemDiscount.getValue())
									.setScale(scale, rounding));
						} else {
							BigDecimal discountValue = lineItemDiscount.getValue();
							if (discountValue.compareTo(lineTotal) > 0) {
								lineTotal = BigDecimal.ZERO;
							} else {
								lineTotal = lineTotal.subtract(discountValue);
							}
						}
					}
				}
				// share of the invoice discount that falls on this line
				BigDecimal discountShare = BigDecimal.ZERO;
				// A zero discount or a zero subtotal leaves the share at zero, which also avoids
				// dividing by zero.
				if (!AmountFormatter.isZero(discountTotal)) {
					if (!AmountFormatter.isZero(subTotal)) {
						// For example, a 10.00 discount on a 30.00 line of a 120.00 subtotal gives
						// a ratio of 0.2500 and a share of 2.50.
						discountShare = discountTotal.multiply(lineTotal.divide(subTotal, 4, rounding)).setScale(scale, rounding);
					}
				}
				if (item.getTaxRate() != null && item.getTaxRate().getRateAsPercent().compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal rate = item.getTaxRate().getRate();
					BigDecimal amount = lineTotal.setScale(scale, rounding);
					BigDecimal scaledRate = rate.setScale(4, rounding);
					BigDecimal tax;
					if (invoice.getTaxInclusive()) {
						// With that share, a 30.00 inclusive line at 0.1000 nets 27.50, and 27.50
						// divided by 1.1 is 25.0000, giving tax of 2.50.
						BigDecimal netAmount = amount.subtract(discountShare);
						tax = netAmount.subtract(netAmount.divide(scaledRate.add(BigDecimal.ONE), 4, rounding))
								.setScale(scale, rounding);
					} else {
						// Exclusive tax comes after the share is removed: 30.00 minus 2.50, times
						// 0.1000, gives 2.75.
						tax = amount.subtract(discountShare).multiply(scaledRate).setScale(scale, rounding);
					}
					ret = ret.add(tax);
				}
			}
			return ret;
		}

		public static BigDecimal calculateTotal(Invoice invoice, boolean includeTax) {
			BigDecimal subTotal = invoice.getSubTotal();
			// Inclusive tax is already inside the subtotal, so it is only added when tax is
			// exclusive and includeTax is true.
			if (!invoice.getTaxInclusive() && includeTax) {
				subTotal = subTotal.add(invoice.getTaxAmount());
			}
			// For example, subtotal 100.00 plus tax 8.25, minus discount 10.00, plus tip 5.00 and
			// shipping 7.00, gives 110.25.
			BigDecimal ret = subTotal.subtract(invoice.getDiscountTotal());
			BigDecimal tipAmount = invoice.getTipAmount();
			if (tipAmount != BigDecimal.ZERO) {
				ret = ret.add(tipAmount);
			}
			// Shipping cost and its tax are only added when the shipping object counts as set;
			// shipping tax is added only when its tax is valid.
			if (ShippingImpl.ShippingChecks.isSet(invoice.getShipping())) {
				Shipping shipping = invoice.getShipping();
				ret = ret.add(shipping.getCost());
				if (ShippingImpl.ShippingChecks.hasValidTax(shipping)) {
					ret = ret.add(ShippingImpl.ShippingCalculator.calculateTax(shipping));
				}
			}
			return ret;
		}
	}

	/**
	 * Status of the Invoice.
	 *
	 */
	public enum Status {
		/**
		 * Each constant carries a label alongside its name, and fromString accepts either one.
		 */
		NEW("New"),
		PENDING("Pending"),
		MARKED_AS_PAID("MarkedAsPaid"),
		PAID("Paid"),
		SAVED("Saved"),
		DRAFT("Draft"),
		SENT("Sent"),
		FAILURE("Failure"),
		REFUNDED("Refunded"),
		PARTIAL_REFUNDED("PartiallyRefunded"),
		CANCELED("Canceled");

		private String label;

		public static Status[] getAll() {
			return values().clone();
		}

		public static Status parse(String string) {
			// Unlike fromString, this needs the exact constant name, such as MARKED_AS_PAID, and
			// throws IllegalArgumentException for anything else.
			return Enum.valueOf(Status.class, string);
		}

		Status(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * The value is matched case-insensitively against the constant names and the labels.
		 * Anything else throws ValueException.
		 */
		public static Status fromString(String value) {
			for(Status current : Status.getAll()) {
				if (value.equalsIgnoreCase(current.toString()) || value.equalsIgnoreCase(current.getLabel())) {
					return current;
				}
			}
			throw new ValueException("Status.fromString(str)",  (new StringBuilder(value).append(" not recognized")).toString());
		}
	}	
	
    /**
     * Internal labels for what needs to be resubmitted to the service.
     */
    public static enum ResubmitAction {
        RESUBMIT;

        public static ResubmitAction[] getAll() {
            return values().clone();
        }

        public static ResubmitAction parse(String value) {
            return Enum.valueOf(ResubmitAction.class, value);
        }
    };	
	
    /**
     * Each action appears at most once, because addResubmitAction skips duplicates.
     */
    private List<ResubmitAction> resubmitActions = new ArrayList<InvoiceImpl.ResubmitAction>();
	private BigDecimal grandTotal = null;
    private BigDecimal adjustedTotal;	

	public InvoiceImpl() {
		// The default buyer is overwritten a few lines below.
		initializeWithEmail("noreply@mail.example");

		this.seller = MerchantManagerImpl.getInstance().getActiveMerchant();
		// The SDK-wide referrer code is used only when it is non-empty; otherwise referrerCode
		// stays null.
		if (StringUtils.isNotEmpty(PayPalHereSDK.getReferrerCode()))
			this.referrerCode = PayPalHereSDK.getReferrerCode();
		this.buyerInfo = new BuyerInfoImpl.BuyerInfoBuilder().setEmail("noreply@mail.example").build();
		
		this.paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
	    // Totals start at zero so getters return numbers before anything is recalculated.
	    subTotal = BigDecimal.ZERO;
	    grandTotal = BigDecimal.ZERO;
	}

	public InvoiceImpl(String email, BigDecimal amount) {
		initializeWithEmail(email);
		// A single line item of the given amount with quantity 1 is added, and the two-argument
		// addItem recalculates.
		this.addItem(new InvoiceLineItem("Amount", "0", amount), 1);


	}
	
	
	public InvoiceImpl(String email) {
		initializeWithEmail(email);
	}

	public InvoiceImpl(BuyerInfo customer) {
		initializeWithBuyer(customer);		
	}
	public InvoiceImpl(BuyerInfo customer, BigDecimal amount) {
		initializeWithBuyer(customer);		
		this.addItem(new InvoiceLineItem("Amount", "0", amount), 1);
	}
	private void initializeWithEmail(String email) {
		buyerInfo = new BuyerInfoImpl.BuyerInfoBuilder().setEmail(email).build();
		paymentMethod = PaymentMethod.CREDITCARD;
		paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
		seller = MerchantManagerImpl.getInstance().getActiveMerchant();
		invoiceDate = new Date();
		// The due date and the invoice date share the same Date object.
		dueDate = invoiceDate;
		setStatus(Status.DRAFT);
	
	}
	private void initializeWithBuyer(BuyerInfo customer) {
		buyerInfo = customer;	
		paymentMethod = PaymentMethod.CREDITCARD;
		paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
		seller = MerchantManagerImpl.getInstance().getActiveMerchant();
		invoiceDate = new Date();
		dueDate = invoiceDate;
		setStatus(Status.DRAFT);
	}
	
	
	/**
	 * Is the invoice considered active, without canceled status.
	 * 
	 * @return
	 */
	public boolean isActive() {
		// Every status other than CANCELED counts as active, including a null status.
		return !(this.status == Status.CANCELED);
	}

	/**
	 * Invoice is either Marked as Paid or Paid, or Refunded.
	 * 
	 * @return true when it is in paid status
	 */
	public boolean isPaid() {
		// PARTIAL_REFUNDED is not one of the paid statuses here.
		return this.status == Status.MARKED_AS_PAID || this.status == Status.REFUNDED || this.status == Status.PAID;
	}

	/**
	 * Returns the status of Invoicing.
	 * 
	 * @return
	 */
	public Status getStatus() {
		return status;
	}

	public void markAsFailed() {
		setStatus(Status.FAILURE);
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public void setInvoiceId(String identifier) {
		this.invoiceId = identifier;
	}

	public String getInvoiceUrl() {
		return invoiceUrl;
	}

	public void setInvoiceUrl(String invoiceUrl) {
		this.invoiceUrl = invoiceUrl;
	}

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}


	@Override
	public PaymentMethod getPaymentMethod() {
		 return paymentMethod;
	 }

	 public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	@Override
	public Date getDueDate() {
		return dueDate;
	}

	@Override
	public void setDueDate(Date date) {
		dueDate = date;
	}

	@Override
	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date date) {
		invoiceDate = date;
	}

	public void setSeller(Merchant seller_) {
        seller = seller_;
        // The seller must not be null, because its referrer code replaces the invoice's.
        referrerCode =  seller.getReferrerCode();
    }

	public void setMemo(String memo){
		this.memo = memo;
	}
	
	@Override
	public BuyerInfo getBuyerInfo() {
		return buyerInfo;
	}
	
	@Override
	public void setBuyerInfo(BuyerInfo info) {
		this.buyerInfo = info;
		
	}
	@Override
	public String getBuyerEmail() {
		// buyerInfo must not be null here. reset clears it, and initializeDefaults restores an
		// empty one.
		return buyerInfo.getEmail();
		
	}
	
	@Override
	public void setBuyerEmail(String email) {
		buyerInfo.setEmail(email);
	}

    @Override
    public void setReferrerCode(String referrerCode)
    {
        this.referrerCode = referrerCode;
    }
    
    @Override
    public String getReferrerCode()
    {
        return referrerCode;
    }
    
    @Override
    public void setCashierId(String cashierId)
    {
        this.cashierId = cashierId;
    }
    
    @Override
    public String getCashierId()
    {
        return cashierId;
    }

	public void addTransactionRecord(TransactionRecord record) {
		// The list is created on first use, so it stays null until a record is added.
		if(transactionRecords==null)transactionRecords=new ArrayList<TransactionRecord>();
		transactionRecords.add(record);
	}
	
	public TransactionRecord createTransactionRecord(String transactionId)
	{
	    // The record is stamped with the current invoiceId and time but is not added to
	    // transactionRecords.
	    return new TransactionRecordImpl(transactionId, invoiceId, new Date(), this);
	}

	public TransactionRecord createDetailedRecord(String transactionId, String transactionHandle, String authCode, String responseCode)
	{
	    // Same as createTransactionRecord, plus the authorization code, transaction handle and
	    // response code.
	    TransactionRecordImpl transactionImpl = new TransactionRecordImpl(transactionId, invoiceId, new Date(), this);
	    transactionImpl.setAuthCode(authCode);
	    transactionImpl.setTransactionHandle(transactionHandle);
	    transactionImpl.setResponseCode(responseCode);
	    return transactionImpl;
	}
	
	private BigDecimal customAmount;
	private String customAmountLabel;
	
	/**
	 * The list keeps item order, and the map holds quantities keyed by equals and hashCode. The
	 * item methods keep the two in step, except setQuantityForItem, which writes only the map.
	 */
	private List<InvoiceItem> items = new ArrayList<InvoiceItem>();
	private HashMap<InvoiceItem, Long> itemQuantities = new HashMap<InvoiceItem, Long>();
	private String invoiceId;
	private String invoiceNumber;
	private String invoiceUrl;
	private String memo;
	private PaymentTerms paymentTerms;
	private PaymentMethod paymentMethod;
	private Date invoiceDate;
	private Date dueDate;
	private Status status;
	private boolean archived;
	private boolean finalized;
	private Tip tip;
	private Shipping  shipping = ShippingImpl.noShipping;
	private String cashierId;
	private Discount discount = DiscountImpl.noDiscount;
    private int version = 0;
    private String referrerCode = null;
	private String notes;
	private boolean taxEnabled = true;
	private boolean taxInclusive = false;
	/**
	 * These three flags select the tax formula and the order of discount and tax in recalculate.
	 */
	private boolean taxAfterDiscount = true;
	private BigDecimal taxAmount;
	private BuyerInfo buyerInfo; 
	private ArrayList<TransactionRecord> transactionRecords;
	private Merchant seller;
	
	
	private  void onSellerSet(Merchant newSeller) {
		
	}

	public void recordPayment(TransactionRecord record) {
		// Marks the invoice PAID, then keeps the record.
		setStatus(Status.PAID);
		addTransactionRecord(record);
	}
	
	public void reset() {
		// Buyer, seller and dates become null, so getBuyerEmail fails until initializeDefaults or
		// setBuyerInfo runs.
		buyerInfo = null;
		paymentMethod = PaymentMethod.CREDITCARD;
		paymentTerms = PaymentTerms.DUE_ON_RECEIPT;

		
		seller = null;
		invoiceDate = null;
		dueDate = null;
		setStatus(Status.DRAFT);
	}
	
	public void initializeDefaults() {
		// An existing buyer is kept; every other field is reset to its defaults.
		if (null == buyerInfo) {
			buyerInfo = new BuyerInfoImpl.BuyerInfoBuilder().build();
		}
		paymentMethod = PaymentMethod.CREDITCARD;
		paymentTerms = PaymentTerms.DUE_ON_RECEIPT;
		
		seller = MerchantManagerImpl.getInstance().getActiveMerchant();
		invoiceDate = new Date();
		dueDate = invoiceDate;
		setStatus(Status.DRAFT);
	}
	
	public void addResubmitAction(ResubmitAction resubmitAction) {
		if (!resubmitActions.contains(resubmitAction)) {
			resubmitActions.add(resubmitAction);
		}		
	}
	
	public void clearResubmitActions() {
		resubmitActions.clear();
	}

	public List<ResubmitAction> getResubmitActions() {
		// The live list is returned, not a copy, so callers' changes show up in the invoice.
		return resubmitActions;
	}
	
}
