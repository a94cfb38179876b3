package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInClientStatus;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.MerchantLogo;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.ErrorCodeMapper;
import com.paypal.merchant.sdk.internal.model.MerchantSearchResult;
import com.paypal.merchant.sdk.internal.network.CheckInService;
import com.paypal.merchant.sdk.internal.network.MerchantLocationServiceImpl;
import com.paypal.merchant.sdk.internal.network.ResponseCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Check-in and check-out, the merchant's locations, the checked-in clients; the location service's logo and GMAdapter calls. */
@RunWith(RobolectricTestRunner.class)
public class MerchantCheckinTest {

    /** Keeps what the location service delivers; await() idles until it is called. */
    private static final class Delivery<T> extends ResponseCallback<T> {
        /**
         * These fields are volatile because invoke may run on a different thread from the one
         * polling in await. result is written before done, so a poller that sees done also sees
         * result.
         */
        volatile boolean done;
        volatile T result;

        @Override
        public void invoke(T result) {
            this.result = result;
            done = true;
        }

        boolean await() {
            // Returns whatever idleUntil reports. Callers fold it into their assertions so that a
            // callback that never arrives fails the test.
            return SdkTestSupport.idleUntil(() -> done);
        }
    }

    private static MerchantManager manager() {
        return PayPalHereSDK.getMerchantManager();
    }

    /** Signs in afresh (nothing checked in in memory) and checks in at a fix; returns the location id. */
    private static String checkIn() {
        // A fresh sign-in clears the in-memory check-in. That is why checkIn can be called twice
        // in a row, as the restart test does, without being refused.
        SdkTestSupport.loginOAuth();
        Answer<Merchant, PPError<MerchantErrors>> answer = new Answer<>();
        manager().checkinMerchant("Open for coffee", answer);
        // The fix is delivered only after the check-in request, and the answer is read only after
        // the fix.
        SdkTestSupport.deliverLocation(37.7749, -122.4194);
        String id = answer.get().getCheckedInMerchant().getLocationId();
        assertFalse(id.isEmpty());
        return id;
    }

    private static void checkOut() {
        Answer<Merchant, PPError<MerchantErrors>> answer = new Answer<>();
        manager().checkoutMerchant(answer);
        assertNull(answer.get().getCheckedInMerchant());
    }

    /** The merchant's listed location with this id, or null. */
    private static CheckedInMerchantLocation listed(String locationId) {
        Answer<List<CheckedInMerchantLocation>, PPError<MerchantErrors>> answer = new Answer<>();
        manager().getCheckedInMerchantLocationsList(answer);
        // The list is searched by location id. A null result is how a checkout is seen to have
        // deleted the location.
        for (CheckedInMerchantLocation location : answer.get()) {
            if (location.getLocationId().equals(locationId)) {
                return location;
            }
        }
        return null;
    }

    @Test
    public void checkinIsListedAtItsFixAndCheckoutDeletesIt() {
        String id = checkIn();
        CheckedInMerchantLocation found = listed(id);
        assertNotNull(found);
        // The 1e-6 tolerance allows for rounding of the coordinates in the round trip through the
        // server.
        assertEquals(37.7749, found.getLatitude(), 1e-6);
        assertEquals(-122.4194, found.getLongitude(), 1e-6);

        checkOut();
        assertNull(listed(id));
    }

    @Test
    public void checkinAfterRestartReusesThisDevicesLocation() {
        String first = checkIn();
        try {
            // After a fresh sign-in, the server hands back the location this device already had
            // rather than making a new one.
            assertEquals(first, checkIn());
        } finally {
            checkOut();
        }
    }

    @Test
    public void checkedInClientsAreTheOpenTabs() {
        PaymentServer server = SdkTestSupport.start();
        String id = checkIn();
        try {
            // The customer tab is opened on the server side at the merchant's location id. Its
            // returned id must match the client's check-in id.
            String tab = server.checkInCustomer(id, "Alex Customer");
            Answer<List<CheckedInClient>, PPError<MerchantErrors>> answer = new Answer<>();
            manager().getCheckedInClientsList(answer);
            List<CheckedInClient> clients = answer.get();

            assertEquals(1, clients.size());
            CheckedInClient client = clients.get(0);
            assertEquals(tab, client.getCheckInId());
            assertEquals("Alex Customer", client.getClientsName());
            assertEquals(CheckedInClientStatus.eClientStatusActive, client.getStatus());
            assertNotNull(client.getExpiryDate());
        } finally {
            checkOut();
        }
    }

    @Test
    public void secondCheckinIsRefusedAsAlreadyCheckedIn() {
        checkIn();
        try {
            Answer<Merchant, PPError<MerchantErrors>> again = new Answer<>();
            manager().checkinMerchant("Open for coffee", again);
            // done is read right away, with no wait and no location fix, so the refusal must
            // already have been delivered when checkinMerchant returns.
            assertTrue(again.done);
            assertEquals(MerchantErrors.MerchantAlreadyCheckedIn, again.error.getErrorCode());
        } finally {
            checkOut();
        }
    }

    @Test
    public void checkoutAndClientsWithoutCheckinGiveNotCheckedIn() {
        SdkTestSupport.loginOAuth();
        // This first checkout only clears any earlier check-in. Its outcome is awaited but not
        // asserted, because it may either succeed or be refused.
        Answer<Merchant, PPError<MerchantErrors>> clear = new Answer<>();
        manager().checkoutMerchant(clear);
        clear.await();

        Answer<Merchant, PPError<MerchantErrors>> checkout = new Answer<>();
        // With nothing checked in, the second checkout and the client list both answer
        // MerchantNotCheckedIn.
        manager().checkoutMerchant(checkout);
        assertEquals(MerchantErrors.MerchantNotCheckedIn, checkout.getError().getErrorCode());

        Answer<List<CheckedInClient>, PPError<MerchantErrors>> clients = new Answer<>();
        manager().getCheckedInClientsList(clients);
        assertEquals(MerchantErrors.MerchantNotCheckedIn, clients.getError().getErrorCode());
    }

    @Test
    public void logoFetchKeepsTheLogoAndDeleteRemovesIt() {
        checkIn();
        CheckInService service = MerchantLocationServiceImpl.getInstance();
        try {
            Delivery<MerchantLogo> upload = new Delivery<>();
            service.uploadLogo(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), upload);
            assertTrue(upload.await() && upload.isSuccess());
            // The logo is fetched twice, and both fetches must succeed, so the first fetch does
            // not use up the uploaded logo.
            for (int i = 0; i < 2; i++) {
                Delivery<MerchantLogo> fetch = new Delivery<>();
                service.getLogo(fetch);
                assertTrue(fetch.await() && fetch.isSuccess());
            }
            Delivery<MerchantLogo> delete = new Delivery<>();
            service.deleteLogo(delete);
            assertTrue(delete.await() && delete.isSuccess());
            Delivery<MerchantLogo> gone = new Delivery<>();
            service.getLogo(gone);
            // After the delete, the fetch still calls back, but it reports a failure.
            assertTrue(gone.await());
            assertFalse(gone.isSuccess());
        } finally {
            checkOut();
        }
    }

    @Test
    public void gmapiLocationCallsAlwaysAnswer() {
        checkIn();
        CheckInService service = MerchantLocationServiceImpl.getInstance();
        try {
            // The service calls below run under a GMAdapter sign-in and no longer under the OAuth
            // session.
            SdkTestSupport.loginGmapi();
            // The only location is some 4000 km away.
            Delivery<MerchantSearchResult> far = new Delivery<>();
            service.findNearbyLocations(40.7128, -74.0060, far);
            assertTrue(far.await() && far.isSuccess());
            // A search that finds nothing nearby is a success with an empty merchant list, not an
            // error.
            assertTrue(far.result.getMerchants().isEmpty());

            Delivery<MerchantSearchResult> unknown = new Delivery<>();
            // A name that matches no merchant is a failure, with LocationNotFound as its first
            // error.
            service.searchLocations(37.7749, -122.4194, "no such merchant", unknown);
            assertTrue(unknown.await());
            assertFalse(unknown.isSuccess());
            assertEquals(ErrorCodeMapper.ErrorKind.LocationNotFound, unknown.getErrors().get(0).getApiCallError());

            Delivery<CheckedInMerchantLocation> gmapiCheckin = new Delivery<>();
            service.checkIn(37.7749, -122.4194, "open", gmapiCheckin);
            assertTrue(gmapiCheckin.await() && gmapiCheckin.isSuccess());

            // A wrong token still produces a callback, but it carries errors instead of a result.
            SdkTestSupport.loginGmapi("not-the-token");
            Delivery<MerchantSearchResult> refused = new Delivery<>();
            service.findNearbyLocations(37.7749, -122.4194, refused);
            assertTrue(refused.await());
            assertFalse(refused.isSuccess());
            assertTrue(refused.hasErrors());
        } finally {
            // A valid OAuth session is restored first, so that checkOut, which goes through the
            // merchant manager, does not run under the bad GMAdapter token left by the last step.
            SdkTestSupport.loginOAuth();
            checkOut();
        }
    }
}
