package com.paypal.merchant.sdk.domain;

import java.math.BigDecimal;

/**
 *
 * Represents the payment limits that are in place for a given merchant account.
 *
 */
public interface PaymentLimits {


    /**
     * The minimum card charge allowed.
     */
    BigDecimal getMinCardChargeAllowed();

    /**
     * The maximum card charge allowed.
     */
    BigDecimal getMaxCardChargeAllowed();

    /**
     * A card amount above this value requires a signature.
     */
    BigDecimal getSignatureRequiredAbove();

    /**
     * Limit for check payments.
     */
    BigDecimal getMaximumCheckChargeAllowed();

    /**
     * Limit for checked-in payments, distinct from the check limit.
     */
    BigDecimal getMaximumCheckinChargeAllowed();
}
