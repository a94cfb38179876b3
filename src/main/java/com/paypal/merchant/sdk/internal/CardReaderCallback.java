/*
 * Listener contract for reader callbacks. It covers connection changes and reader removal, decode
 * errors, a read SecureCreditCard or a failed read, reader events wrapped in PPError, and an
 * application choice offered as a DecisionItem array.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.CardReaderListener;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.SecureCreditCard;
import com.paypal.merchant.sdk.readers.device.miura.DecisionItem;

public interface CardReaderCallback {
	    public void onReaderStatusChanged(boolean connected, ReaderType readerType, ReaderFamily readerFamily);
	    public void onReaderRemoved(ReaderType type, ReaderFamily family);
		public void onDecodeError(String details);
	    public void onCardRead(SecureCreditCard data);    	
	    public void onCardReadFailed();
	    public void onReaderEvent(PPError<CardReaderListener.CardReaderEvents> event);
	    public void onDecisionRequired(DecisionItem[] applications);
	    
	    /**
	     * ReaderType and ReaderFamily each include an Unknown constant alongside the named readers
	     * and families.
	     */
	    public enum ReaderType{RoamPayReader, MagtekReader, MiuraEMVReader, UnknownReader}
	    public enum ReaderFamily{MagneticCardReader, ChipAndPinReader, NonContactReader, UnknownReaderFamily}
}
