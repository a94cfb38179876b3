/*
 * Card record that carries display digits, CVV, expiry, holder name, postal code, issuer and an
 * encrypted payload held as a JSONObject. Instances come only from the nested Builder, whose
 * build() pushes collected values through the private setters, or from copy(), which duplicates an
 * existing card. The payload field is transient, so the custom writeObject/readObject pair carries
 * it separately as JSON text.
 */
package com.paypal.merchant.sdk.internal;

import com.paypal.merchant.sdk.domain.CardIssuer;
import com.paypal.merchant.sdk.domain.Constants;
import com.paypal.merchant.sdk.domain.SecureCreditCard;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SecureCreditCardImpl implements SecureCreditCard {
    private String firstName;
    private String lastName;
    protected String lastFour;
    protected String firstFour;
    protected String cvv;
    protected String expiryDate;
    protected String postalCode;
    /**
     * Transient: default serialization skips it, and writeObject and readObject carry it as a JSON
     * string instead.
     */
    private transient JSONObject secureData;
    private DataSourceType dataSourceType = DataSourceType.UNKNOWN;
    private CardIssuer cardIssuer;
    private boolean signatureRequired;

	private String rawCardNumber;
    /**
     * Defaults to Encrypted; build() overwrites it with the Builder's value, which has the same
     * default.
     */
    private EncryptionMode encryptionMode = EncryptionMode.Encrypted;
    protected Constants.CardBrand cardBrand;
    protected String cardName;
    protected Constants.CardSecurityType securityType;
    private CardData.EntryMode readerType;

    /**
     * The only constructor, and private, so instances come from Builder.build() or copy(); build()
     * passes null for cvv and sets it afterwards through setCvv.
     */
    private SecureCreditCardImpl(String lastFour, String cvv) {
        this.lastFour = lastFour;
        this.cvv = cvv;
    }
    private void setFirstFour(String firstFour) {
        this.firstFour = firstFour;
    }

    private void setCvv(String cvv) {
        this.cvv = cvv;
    }

    private void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }    
    private void setRawCardNumber(String rawCardNumber) {
        this.rawCardNumber = rawCardNumber;
    }
    private void setCardName(String cardName) {
        this.cardName = cardName;
    }
    private void setCardBrand(Constants.CardBrand cardBrand) {
        this.cardBrand = cardBrand;
    }

    private void setSecurityType(Constants.CardSecurityType securityType) {
        this.securityType = securityType;
    }
    private void setReaderType(CardData.EntryMode readerType) {
        this.readerType = readerType;
    }
    private void setCardHolderName(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
    private void setSecureData(JSONObject secureData) {
        this.secureData = secureData;
    }
    private void setEncryptionMode(EncryptionMode encryptionMode) {
        this.encryptionMode = encryptionMode;
    }

	/**
	 * Deep-copies secureData by printing it to JSON text and parsing that back, so edits to the
	 * copy's payload never reach this card; every other field is copied by reference. The payload
	 * is parsed before the copy is constructed, so if parsing throws, the exception is swallowed
	 * and the method returns null rather than a partial copy.
	 */
	@Override
	public SecureCreditCard copy() {
		SecureCreditCardImpl copy = null;
		try{
			JSONObject secure = this.secureData == null ? null : new JSONObject(this.secureData.toString());
			copy = new SecureCreditCardImpl(this.lastFour, this.cvv);
			copy.firstName = this.firstName;
			copy.lastName = this.lastName;
			copy.firstFour = this.firstFour;
			copy.secureData = secure;
			copy.postalCode = this.postalCode;
			copy.cardIssuer = this.cardIssuer;
			copy.dataSourceType = this.dataSourceType;
			copy.signatureRequired = this.signatureRequired;
			copy.expiryDate = this.expiryDate;
			copy.rawCardNumber = this.rawCardNumber;
			copy.encryptionMode = this.encryptionMode;
			copy.cardName = this.cardName;
			copy.cardBrand = this.cardBrand;
			copy.securityType = this.securityType;
			copy.readerType = this.readerType;
		}catch (Exception e) {
		}
		return copy;
	}

    /**
     * Joins the two name parts with one space and no null checks: unset names give "null null",
     * and firstName "A" with no lastName gives "A null".
     */
    @Override
    public String getCardHoldersName() {
        return firstName + " " + lastName;
    }
    
    @Override
    public String getFirstFourDigits() {
        return firstFour;
    }
    
    public String getLastFourDigits() {
        return lastFour;
    }

    public String getCVVNumber() {
        return cvv;
    }
        
    public String getExpiryDate() {
        return expiryDate;
    }

    public JSONObject getSecureData() {
        return secureData;
    }
    
	public String getRawCardNumber() {
		return rawCardNumber;
	}

    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }
    
	@Override
	public String getPostalCode() {
		return postalCode;
	}
	/**
	 * Hard-coded false, whatever the data source type.
	 */
	@Override
	public boolean isManualEntry() {
		return false;
	}
    
	public void setPostalCode(String postalCode){
		this.postalCode = postalCode;		
	}
    
    /**
     * CVV and the raw card number appear only as null or a fixed mask, never their values;
     * secureData, names, digits and expiry are printed as stored.
     */
    @Override
    public String toString() {
        return new StringBuilder("card:")
                .append("\nlastFour: ").append(lastFour)
                .append("\nfirstFour: ").append(this.firstFour)
                .append("\nCVV: ").append(this.cvv == null ? null : "***")
                .append("\nExpiryDate: ").append(this.expiryDate)
                .append("\nPostalCode: ").append(this.postalCode)
                .append("\nFirstName: ").append(this.firstName)
                .append("\nLastName: ").append(this.lastName)
                .append("\nSecureData: ").append(this.secureData)
                .append("\nUnencryptedCardNo: ").append(rawCardNumber == null ? null : "****")
                .append("\nCardIssuer: ").append(cardIssuer)
                .append("\nCard Type: ").append(dataSourceType)
                .append("\nEncryptionMode: ").append(this.encryptionMode)
                .append("\nIsSignatureRequired: ").append(this.signatureRequired)
                .toString();
    }
    

    public void setDataSourceType(DataSourceType dataSourceType){
    	this.dataSourceType = dataSourceType;
    }
    
    @Override
    public DataSourceType getDataSourceType() {
    	return dataSourceType;
    }
    @Override
    public CardIssuer getCardIssuer() {
		return cardIssuer;
	}
   
    public void setCardIssuer(CardIssuer cardIssuer) {
		this.cardIssuer = cardIssuer;
	}
    
    
    @Override
	public boolean isSignatureRequired() {
		return signatureRequired;
	}
    
    public void setSignatureRequired(boolean signatureRequired){
    	this.signatureRequired = signatureRequired;
    }
    
    /**
     * Writes the non-transient fields through default serialization, then secureData as its JSON
     * string, or null when absent; readObject must read in this same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(secureData == null ? null : secureData.toString());
    }

    /**
     * Restores the default fields first, then rebuilds secureData from the string written by
     * writeObject. Malformed JSON is rethrown as InvalidObjectException, so deserialization fails
     * rather than producing a card without its payload.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String data = (String) in.readObject();
        try {
            secureData = data == null ? null : new JSONObject(data);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    /**
     * Mutable collector for card values; each with-method stores one value and returns this for
     * chaining. It has no way to supply cardName, cardBrand, securityType or readerType, so built
     * cards leave those null.
     */
    public static class Builder {
    	private String firstName, lastName;
    	private String lastFour;
    	private String firstFour;
    	private String cvv;
    	private String expiryDate;
    	private JSONObject secureData;
    	private String rawCardNumber;
        private String postalCode;
    	private EncryptionMode encryptionMode = EncryptionMode.Encrypted;
    	private CardIssuer cardIssuer;
    	/**
    	 * No default here, so build() sets the card's dataSourceType to null, replacing the card's
    	 * UNKNOWN default, unless withDataSourceType was called.
    	 */
    	private DataSourceType dataSourceType;
    	private boolean signatureRequired;  
    	
        public Builder withLastFour(String lastFour) {
            this.lastFour = lastFour;
            return this;
        }

        public Builder withFirstFour(String firstFour) {
            this.firstFour = firstFour;
            return this;
        }

        public Builder withPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }
        public Builder withCvv(String cvv) {
            this.cvv = cvv;
            return this;
        }

        public Builder withExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
            return this;
        }
		
		public Builder withSecureData(JSONObject secureData) {
            this.secureData = secureData;
            return this;
		}
		
        public Builder withRawCardNumber(String rawCardNumber) {
            this.rawCardNumber = rawCardNumber;
            return this;
        }

        public Builder withCardHolderName(String firstName, String lastName){
        	this.firstName = firstName;
        	this.lastName = lastName;
        	return this;
        }
        
        public Builder withEncryptionMode(EncryptionMode encryptionMode){
        	this.encryptionMode = encryptionMode;
        	return this;
        }
        
        public Builder withDataSourceType(DataSourceType dataSourceType) {
        	this.dataSourceType = dataSourceType;
        	return this;
        }
        
		public Builder withSignatureRequired(boolean signatureRequired){
        	this.signatureRequired = signatureRequired;
        	return this;
        }
		
        public Builder withCardIssuer(CardIssuer cardIssuer){
        	this.cardIssuer = cardIssuer;
        	return this;
        }

        /**
         * Starts from the private constructor with a null CVV, then applies each collected value
         * through the setters. A value never set on the Builder becomes null on the card, or false
         * for signatureRequired. Every call returns a new card, but secureData is the same
         * JSONObject instance the Builder holds.
         */
        public SecureCreditCardImpl build() {
            SecureCreditCardImpl securedCard = new SecureCreditCardImpl(lastFour, null);
            securedCard.setFirstFour(firstFour);
            securedCard.setCvv(cvv);
            securedCard.setExpiryDate(expiryDate);
            securedCard.setCardHolderName(firstName, lastName);
            securedCard.setSecureData(secureData);
            securedCard.setRawCardNumber(rawCardNumber);
            securedCard.setEncryptionMode(encryptionMode);
            securedCard.setPostalCode(postalCode);
            securedCard.setCardIssuer(cardIssuer);
            securedCard.setDataSourceType(dataSourceType);
            securedCard.setSignatureRequired(signatureRequired);
            return securedCard;
        }
    }
}
