package com.paypal.merchant.sdk;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.domain.CheckedInClient;
import com.paypal.merchant.sdk.domain.CheckedInClientStatus;
import com.paypal.merchant.sdk.domain.CheckedInMerchantLocation;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;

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

/** Issue 4 jobs 3 to 5: check-in and check-out, the merchant's locations, the checked-in clients. */
@RunWith(RobolectricTestRunner.class)
public class MerchantCheckinTest {

    private static MerchantManager manager() {
        return PayPalHereSDK.getMerchantManager();
    }

    /** Signs in afresh (nothing checked in in memory) and checks in at a fix; returns the location id. */
    private static String checkIn() {
        SdkTestSupport.loginOAuth();
        Answer<Merchant, PPError<MerchantErrors>> answer = new Answer<>();
        manager().checkinMerchant("Open for coffee", answer);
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
        assertEquals(37.7749, found.getLatitude(), 1e-6);
        assertEquals(-122.4194, found.getLongitude(), 1e-6);

        checkOut();
        assertNull(listed(id));
    }

    @Test
    public void checkinAfterRestartReusesThisDevicesLocation() {
        String first = checkIn();
        try {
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
            assertTrue(again.done);
            assertEquals(MerchantErrors.MerchantAlreadyCheckedIn, again.error.getErrorCode());
        } finally {
            checkOut();
        }
    }

    @Test
    public void checkoutAndClientsWithoutCheckinGiveNotCheckedIn() {
        SdkTestSupport.loginOAuth();
        Answer<Merchant, PPError<MerchantErrors>> clear = new Answer<>();
        manager().checkoutMerchant(clear);
        clear.await();

        Answer<Merchant, PPError<MerchantErrors>> checkout = new Answer<>();
        manager().checkoutMerchant(checkout);
        assertEquals(MerchantErrors.MerchantNotCheckedIn, checkout.getError().getErrorCode());

        Answer<List<CheckedInClient>, PPError<MerchantErrors>> clients = new Answer<>();
        manager().getCheckedInClientsList(clients);
        assertEquals(MerchantErrors.MerchantNotCheckedIn, clients.getError().getErrorCode());
    }
}
