/*
 * Holds a card-read result as a JSONObject and defines the string keys for its fields: tracks,
 * masked tracks, PANs, first and last four digits, card name, EMV data, and PIN and signature
 * flags. It also defines an enum that pairs each card entry mode with a code and a display label.
 */
package com.paypal.merchant.sdk.internal;

import java.io.Serializable;

import org.json.JSONObject;

public class CardData implements Serializable{
	public static String ksnKey = "ksn";
	
	public static final String 
	STATUS="status",
	TRACK1 = "track1", 
	TRACK2 = "track2", 
	TRACK3 = "track3",	
	TRACK1_MASKED = "track1masked", 
	TRACK2_MASKED = "track2masked", 
	TRACK3_MASKED = "track3masked",
	SERIAL="serial", 
	BATCH="batch",
	MERCHANT_PROFILE="mp",
	MP_STATUS="mpstatus", 
	LRC="lrc",  
	TRACK1_PAN = "track1PAN", 
	TRACK2_PAN = "track2PAN",
	LAST_FOUR = "lastFour",  
	FIRST_FOUR = "firstFour", 
	CARD_NAME = "cardName",
	EMV = "emv",
	SIGNATURE_PRESENT = "signature_present",
	PIN_PRESENT = "pin_present",	
	TYPE = "type";	
	
	private JSONObject data;
	public CardData(JSONObject data) {
		this.data = data;
	}
	/**
	 * Each constant keeps a code and a label, and labels repeat: MAGTEK, ROAM and both BOND swipe
	 * modes all report "Swipe".
	 */
	public enum EntryMode{
    	SCAN("SCAN", "Scan"), 
        ENTER("KEY", "Manual"), 
        MAGTEK("MAGTEK", "Swipe"), 
        ROAM("ROAM", "Swipe"), 
        BOND_FB_SWIPE("MIURA_FB_SWIPE", "Swipe"), 
        BOND_SWIPE("MIURA_SWIPE", "Swipe"), 
        BOND_CHIP("MIURA", "Miura");
		
		private String code;
		private String label;
		
		EntryMode(String code, String label ){
			this.code = code;
			this.label = label;
		}
		
	    public String getCode() {
	        return this.code;
	    }
	    
	    public String getLabel() {
	        return this.label;
	    }
	}
}
