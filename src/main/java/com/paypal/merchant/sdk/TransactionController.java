/*
 * Declares two hooks: onPreAuthorize takes the invoice and its id and answers HANDLED or CONTINUE,
 * and onPostAuthorize takes the approval and signature flags and returns a Bitmap.
 */
package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.Invoice;

public interface TransactionController {

    TransactionControlAction onPreAuthorize(Invoice invoice, String invoiceId);

    Bitmap onPostAuthorize(boolean wasApproved,boolean signatureRequired);

    enum TransactionControlAction {
        HANDLED,
        CONTINUE
    };
}
