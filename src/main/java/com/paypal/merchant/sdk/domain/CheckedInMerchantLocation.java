package com.paypal.merchant.sdk.domain;

import android.graphics.Bitmap;

/**
 * Interface that represents a Merchant who is Checked In. All members in this interface are read-only.
 * A CheckedInMerchantLocation is one that can be retrieved but not set.
 */
public interface CheckedInMerchantLocation {

    /**
     * Dates are returned as strings, not parsed.
     */
    String getUpdateDate();

    double getLatitude();

    String getPhoneNumber();

    String getStatus();

    double getLongitude();

    String getName();

    Bitmap getMerchantLogo();

    String getTabExpirationDate();

    String getLocationId();

    String getCreateDate();
}
