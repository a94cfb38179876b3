package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.ChipAndPinDecisionEvent;
import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;

/**
 * Chip and Pin Decision Event.
 */
public class ChipAndPinDecisionEventImpl  implements ChipAndPinDecisionEvent {
	
	/**
	 * getAid and getApplicationLabel read through to this item, so a null card makes them throw
	 * NullPointerException.
	 */
	private DecisionItem card;
	
	/**
	 * Creates an Chip and Pin Decision Event.
	 * @param card
	 */
	public ChipAndPinDecisionEventImpl(final DecisionItem card) {
        this.card = card;

    }

	@Override
    public String getAid() {
        return card.getAid();
    }

	@Override
    public String getApplicationLabel() {
        return card.getApplicationLabel();
    }

    public DecisionItem getCard() {
        return this.card;
    }
}
