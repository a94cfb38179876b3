/*
 * Pairs a String status with the logo Bitmap.
 */
package com.paypal.merchant.sdk.domain;

import android.graphics.Bitmap;

public interface MerchantLogo {

    String getStatus();

    Bitmap getMerchantLogo();
}
