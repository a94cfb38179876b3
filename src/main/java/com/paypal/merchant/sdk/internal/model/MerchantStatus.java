/*
 * Holds a name, a list of payment type strings and three BigDecimal amounts through plain getters
 * and setters, with no checks or derived values. The nested EligibilityStatus enum lists four
 * states and offers a copy of them and a lookup by exact name.
 */
package com.paypal.merchant.sdk.internal.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * Plain holder. Every field is null until set, and the payment types list is kept as passed in.
 */
public class MerchantStatus {

    private String            name;
    private List<String>      paymentTypes;
    private BigDecimal        minAmount;
    private BigDecimal        maxAmount;
    private BigDecimal        signatureRequiredAbove;

    /* Getters and Setters */
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public List<String> getPaymentTypes() {
        return paymentTypes;
    }
    /**
     * The list is stored by reference, so the caller's later changes show through getPaymentTypes.
     */
    public void setPaymentTypes(List<String> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }
    public BigDecimal getMinAmount() {
        return minAmount;
    }
    public BigDecimal getMaxAmount() {
        return maxAmount;
    }
    public BigDecimal getSignatureRequiredAbove() {
        return signatureRequiredAbove;
    }
    /**
     * Nothing ties minAmount to maxAmount; either can be set larger than the other.
     */
    public void setMinAmount(BigDecimal minAmount) {
        this.minAmount = minAmount;
    }
    public void setMaxAmount(BigDecimal maxAmount) {
        this.maxAmount = maxAmount;
    }
    public void setSignatureRequiredAbove(BigDecimal signatureRequiredAbove) {
        this.signatureRequiredAbove = signatureRequiredAbove;
    }
    
    /** Enumerations */
    
    public static enum EligibilityStatus {
        /**
         * Declaration order sets the ordinals, Ready 0 through Restricted 3, and the order in
         * which allValues returns them.
         */
        Ready, Eligible, Ineligible , Restricted;
        /**
         * Returns a fresh array on each call, so changing it has no effect on the enum.
         */
        public static EligibilityStatus[] allValues() {
            return EligibilityStatus.values().clone();
        }
        /**
         * The name must match a constant exactly, including case, or IllegalArgumentException is
         * thrown.
         */
        public static EligibilityStatus fromName(String name) {
            // For example "Eligible" gives Eligible while "eligible" throws; a null name throws
            // NullPointerException.
            return EligibilityStatus.valueOf(EligibilityStatus.class, name);              
        }           
    };

}
