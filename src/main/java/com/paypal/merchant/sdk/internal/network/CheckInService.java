package com.paypal.merchant.sdk.internal.network;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.internal.model.AuthRequest;
import com.paypal.merchant.sdk.internal.model.MerchantSearchResult;
import com.paypal.merchant.sdk.internal.model.MerchantStatus;

import java.util.List;

/**
 * Results arrive only through ResponseCallback. Coordinates are plain doubles, and this interface
 * enforces no range on them.
 */
public interface CheckInService {

    /**
     * @param callback     The result callback
     */
    void fetchMerchantStatus(ResponseCallback<MerchantStatus> callback);

    /**
     * @param callback     The result callback
     */
    void getCheckedInClients(ResponseCallback<List<CheckedInClient>> callback);

    /**
     * @param latitude         The latitude
     * @param longitude        The longitude
     * @param armUid           The armUid
     * @param callback         The result callback
     */
    void checkIn(double latitude, double longitude, String armUid, ResponseCallback<CheckedInMerchantLocation> callback);

    /**
     * @param callback     The result callback
     */
    void checkOut(ResponseCallback<Boolean> callback);

    /**
     * @param callback          The result callback
     */
    void getCheckedInLocations(ResponseCallback<List<CheckedInMerchantLocation>> callback);

    /**
     * @param logo              The BITMAP data
     * @param callback          The result callback
     */
    void uploadLogo(Bitmap logo, ResponseCallback<MerchantLogo> callback);

    /**
     * @param callback          The result callback
     */
    void getLogo(ResponseCallback<MerchantLogo> callback);

    /**
     * @param callback          The result callback
     */
    void deleteLogo(ResponseCallback<MerchantLogo> callback);

    /**
     * @param callback          The result callback
     */
    void findNearbyLocations(double latitude, double longitude, ResponseCallback<MerchantSearchResult> callback);

    /**
     * @param callback          The result callback
     */
    void searchLocations(double latitude, double longitude, String query, ResponseCallback<MerchantSearchResult> callback);

    /**
     * Takes no callback and returns nothing, so completion can't be observed through this
     * interface.
     */
    void disconnect();

    /**
     * Like disconnect, this has no callback, so the caller gets no signal when the reset finishes.
     */
    void resetSession();

    /**
     * @param callback         The result callback
     */
    void fetchUserInfo(ResponseCallback<AuthRequest> callback);
}
