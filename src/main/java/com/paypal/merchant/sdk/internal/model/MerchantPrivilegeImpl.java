package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.MerchantPrivilege;

/**
 * Card-brand permissions. A new instance allows both brands, and only the setters can withdraw
 * either one.
 */
public class MerchantPrivilegeImpl implements MerchantPrivilege{
	
	/**
	 * can process the AMEX card.
	 * true for process AMEX, false for not process AMEX. 
	 * The default value is true.
	 */
	private boolean canProcessAMEX = true;
	
	/**
	 * can process the DISCOVER card.
	 * true for process DISCOVER, false for not process DISCOVER. 
	 * The default value is true.
	 */
	private boolean canProcessDiscover = true;
	
	
	
	@Override
	public boolean canProcessAMEX() {
		return canProcessAMEX;
	}
	public void setCanProcessAMEX(boolean canProcessAMEX) {
		this.canProcessAMEX = canProcessAMEX;
	}
	
	@Override
	public boolean canProcessDiscover() {
		return canProcessDiscover;
	}
	public void setCanProcessDiscover(boolean canProcessDiscover) {
		this.canProcessDiscover = canProcessDiscover;
	}
	
}
