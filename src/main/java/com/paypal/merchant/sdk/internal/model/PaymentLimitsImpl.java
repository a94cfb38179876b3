/*
 * Copies the minimum and maximum card charge and the signature threshold out of a MerchantStatus
 * once, at construction, and serves them as BigDecimal values. The setters can overwrite each of
 * them afterwards. The check and check-in maxima are not stored, and both always return null.
 */
package com.paypal.merchant.sdk.internal.model;

import com.paypal.merchant.sdk.domain.PaymentLimits;

import java.math.BigDecimal;

/**
 * Payment limits of the merchant.
 */
public final class PaymentLimitsImpl implements PaymentLimits {

    /**
     * The constructor overwrites these null initial values with whatever MerchantStatus returns,
     * null included.
     */
    private BigDecimal minCardChargeAllowed = null;

    private BigDecimal maxCardChargeAllowed = null;

    private BigDecimal signatureRequiredAbove = null;

    /**
     * Constructor.
     *
     * @param merchantStatus
     */
    public PaymentLimitsImpl(final MerchantStatus merchantStatus) {
        // merchantStatus must be non-null, because all three values are read from it here.
        this.minCardChargeAllowed = merchantStatus.getMinAmount();
        this.maxCardChargeAllowed = merchantStatus.getMaxAmount();
        this.signatureRequiredAbove = merchantStatus.getSignatureRequiredAbove();
    }

    @Override
    public BigDecimal getMinCardChargeAllowed() {
        return this.minCardChargeAllowed;
    }

    @Override
    public BigDecimal getMaxCardChargeAllowed() {
        return this.maxCardChargeAllowed;
    }

    @Override
    public BigDecimal getSignatureRequiredAbove() {
        return this.signatureRequiredAbove;
    }

    @Override
    public BigDecimal getMaximumCheckChargeAllowed() {
        return null;
    }

    @Override
    public BigDecimal getMaximumCheckinChargeAllowed() {
        return null;
    }

    public void setMinCardChargeAllowed(BigDecimal minCardChargeAllowed) {
        this.minCardChargeAllowed = minCardChargeAllowed;
    }

    public void setMaxCardChargeAllowed(BigDecimal maxCardChargeAllowed) {
        this.maxCardChargeAllowed = maxCardChargeAllowed;
    }

    public void setSignatureRequiredAbove(BigDecimal signatureRequiredAbove) {
        this.signatureRequiredAbove = signatureRequiredAbove;
    }
}
