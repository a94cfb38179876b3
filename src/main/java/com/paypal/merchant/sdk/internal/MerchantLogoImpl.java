/*
 * Holds a status string fixed at construction and a Bitmap logo that starts null and can be
 * replaced through setMerchantLogo.
 */
package com.paypal.merchant.sdk.internal;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.MerchantLogo;

@SuppressWarnings("unused")
public class MerchantLogoImpl implements MerchantLogo {
    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public Bitmap getMerchantLogo() {
        return merchantLogo;
    }

    /**
     * Stores the given reference as is; no copy of the Bitmap is made.
     */
    public void setMerchantLogo(Bitmap merchantLogo) {
        this.merchantLogo = merchantLogo;
    }

    public MerchantLogoImpl(String status) {
        this.status = status;
    }

    private String status;
    private Bitmap merchantLogo;

}
