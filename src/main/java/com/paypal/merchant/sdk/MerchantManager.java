/*
 * Merchant operations of the SDK: listeners, the active merchant, check-in and check-out, the
 * lists of checked-in clients and locations, and the merchant logo. Only getActiveMerchant answers
 * directly. Every other query or change answers later through a DefaultResponseHandler whose error
 * is a PPError carrying a MerchantErrors code.
 */
package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;

import java.util.List;

/**
 * Obtained from PayPalHereSDK.getMerchantManager().
 */
public interface MerchantManager {

    /**
     * Shared by every handler in this interface and by the sign-in handler passed to
     * PayPalHereSDK.setCredentials.
     */
    enum MerchantErrors {
        Unknown,
        InvalidMerchant,
        LocationUnknown,
        MerchantAlreadyCheckedIn,
        MerchantNotCheckedIn,
        NotYetImplemented,
        InvalidOperation,
        ServerError,
        NetworkError,
        NetworkTimeout,
        RequestAlreadyInFlight,
        InvalidCredentials,
        BadConfiguration,
        UnsupportedRegion,
        InvalidLocation,
        LocationNotFound,
        LocationNotOwned
    }

    void registerMerchantListener(MerchantListener listener);

    void unregisterMerchantListener(MerchantListener listener);

    /**
     * Returns at once, with no handler.
     */
    Merchant getActiveMerchant();

    /**
     * The handler receives the Merchant once the check-in completes.
     */
    void checkinMerchant(String businessName, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler);

    void checkoutMerchant(DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler);

    /**
     * The clients arrive as a list through the handler, not as a return value.
     */
    void getCheckedInClientsList(DefaultResponseHandler<List<CheckedInClient>, PPError<MerchantErrors>> handler);

    void getCheckedInMerchantLocationsList(DefaultResponseHandler<List<CheckedInMerchantLocation>, PPError<MerchantErrors>> handler);

    void setMerchantLogo(Bitmap logo, DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler);

    void removeMerchantLogo(DefaultResponseHandler<Merchant, PPError<MerchantErrors>> handler);

    /**
     * The logo arrives as a Bitmap through the handler.
     */
    void getMerchantLogo(DefaultResponseHandler<Bitmap, PPError<MerchantErrors>> handler);
}
