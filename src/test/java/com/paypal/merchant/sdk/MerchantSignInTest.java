package com.paypal.merchant.sdk;

import android.graphics.Bitmap;

import com.paypal.merchant.sdk.MerchantManager.MerchantErrors;
import com.paypal.merchant.sdk.SdkTestSupport.Answer;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Signing in with OAuth or GMAdapter credentials, the active merchant, the logo calls. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSignInTest {

    @Test
    public void oauthSignInGivesMerchantWithUserInfoAndStatus() {
        Merchant merchant = SdkTestSupport.loginOAuth();

        assertEquals(PaymentServer.MERCHANT_EMAIL, merchant.getEmail());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so
        // 1.0 and 1.00 would count as different.
        assertEquals(0, new BigDecimal("1.00").compareTo(merchant.getPaymentLimits().getMinCardChargeAllowed()));
        assertEquals(0, new BigDecimal("3000.00").compareTo(merchant.getPaymentLimits().getMaxCardChargeAllowed()));
        assertEquals(0, new BigDecimal("25.00").compareTo(merchant.getPaymentLimits().getSignatureRequiredAbove()));
        // List equality makes the order card, check-in, chip part of what is checked.
        assertEquals(Arrays.asList(Merchant.AvailablePaymentTypes.AvailablePaymentTypeCard,
                Merchant.AvailablePaymentTypes.AvailablePaymentTypeCheckin,
                Merchant.AvailablePaymentTypes.AvailablePaymentTypeChip), merchant.getAllowedPaymentTypes());
        assertSame(merchant, PayPalHereSDK.getMerchantManager().getActiveMerchant());
    }

    @Test
    public void gmapiSignInInitializesTheMerchant() {
        PaymentServer server = SdkTestSupport.start();
        // The PPH_Partner preference is what comes back as the merchant's referrer code, checked
        // below as "partner-7".
        server.setMerchantPreference("PPH_Partner", "partner-7");
        // Only AMEX is made unavailable, so AMEX must be refused while Discover, which is not
        // listed, stays allowed.
        server.setUnavailableFeatures("AMEX");
        try {
            Merchant merchant = SdkTestSupport.loginGmapi();

            assertEquals(PaymentServer.BUSINESS_NAME, merchant.getBusinessName());
            assertEquals(PaymentServer.MERCHANT_EMAIL, merchant.getEmail());
            assertTrue(merchant.getPayerId().startsWith("MERCHANT-"));
            assertEquals("USD", merchant.getMerchantCurrency().getCurrencyCode());
            assertEquals("US", merchant.getUserCountry().getCode());
            assertNotNull(merchant.getCurrentAddress());
            assertFalse(merchant.getMerchantPrivilege().canProcessAMEX());
            assertTrue(merchant.getMerchantPrivilege().canProcessDiscover());
            assertEquals("partner-7", merchant.getReferrerCode());
            assertSame(merchant, PayPalHereSDK.getMerchantManager().getActiveMerchant());
        } finally {
            // A null value removes the preference, and calling setUnavailableFeatures with no
            // arguments empties the list.
            server.setMerchantPreference("PPH_Partner", null);
            server.setUnavailableFeatures();
        }
    }

    @Test
    public void statusOtherThanReadyGivesInvalidMerchant() {
        PaymentServer server = SdkTestSupport.start();
        server.setMerchantStatus("Restricted");
        try {
            // The valid token is used so that the failure can only come from the "Restricted"
            // status. The detailed message ends with that status text.
            PPError<MerchantErrors> error = SdkTestSupport.loginOAuth(SdkTestSupport.TOKEN).getError();
            assertEquals(MerchantErrors.InvalidMerchant, error.getErrorCode());
            assertTrue(error.getDetailedMessage().endsWith("Restricted"));
        } finally {
            server.setMerchantStatus("Ready");
        }
    }

    @Test
    public void badTokenNotifiesOnlyRegisteredListeners() {
        final AtomicInteger registered = new AtomicInteger();
        final AtomicInteger unregistered = new AtomicInteger();
        AuthenticationListener kept = new AuthenticationListener() {
            @Override
            public void onInvalidToken() {
                registered.incrementAndGet();
            }
        };
        AuthenticationListener dropped = new AuthenticationListener() {
            @Override
            public void onInvalidToken() {
                unregistered.incrementAndGet();
            }
        };
        final AtomicInteger leaving = new AtomicInteger();
        AuthenticationListener leaver = new AuthenticationListener() {
            @Override
            public void onInvalidToken() {
                leaving.incrementAndGet();
                // leaver removes itself while being notified. It was registered first, so if that
                // removal broke the notification round, kept would miss a count. Its final count
                // of 1 after two failures shows that the removal takes effect from the next round.
                PayPalHereSDK.unregisterAuthenticationListener(this);
            }
        };
        PayPalHereSDK.registerAuthenticationListener(leaver);
        PayPalHereSDK.registerAuthenticationListener(kept);
        PayPalHereSDK.registerAuthenticationListener(dropped);
        // dropped is registered and then removed at once; its count must stay 0.
        PayPalHereSDK.unregisterAuthenticationListener(dropped);
        try {
            PPError<MerchantErrors> oauth = SdkTestSupport.loginOAuth("not-the-token").getError();
            // A bad token gives the generic Unknown code, while the listeners still get
            // onInvalidToken.
            assertEquals(MerchantErrors.Unknown, oauth.getErrorCode());
            assertEquals(1, registered.get());

            PPError<MerchantErrors> gmapi = SdkTestSupport.loginGmapi("not-the-token").getError();
            assertEquals(MerchantErrors.Unknown, gmapi.getErrorCode());
            // Counts add up across both sign-in routes: one failure through OAuth and one through
            // GMAdapter bring kept to 2.
            assertEquals(2, registered.get());
            assertEquals(0, unregistered.get());
            assertEquals(1, leaving.get());
        } finally {
            // Only kept is still registered at this point. leaver removed itself and dropped was
            // removed earlier, and listeners registered with PayPalHereSDK would otherwise outlive
            // the test.
            PayPalHereSDK.unregisterAuthenticationListener(kept);
        }
    }

    @Test
    public void logoCallsAnswerNotYetImplemented() {
        SdkTestSupport.loginOAuth();
        MerchantManager manager = PayPalHereSDK.getMerchantManager();
        Answer<Merchant, PPError<MerchantErrors>> set = new Answer<>();
        manager.setMerchantLogo(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), set);
        Answer<Merchant, PPError<MerchantErrors>> remove = new Answer<>();
        manager.removeMerchantLogo(remove);
        Answer<Bitmap, PPError<MerchantErrors>> get = new Answer<>();
        manager.getMerchantLogo(get);

        // The three answers are read only after all three calls, and each must be
        // NotYetImplemented.
        assertEquals(MerchantErrors.NotYetImplemented, set.getError().getErrorCode());
        assertEquals(MerchantErrors.NotYetImplemented, remove.getError().getErrorCode());
        assertEquals(MerchantErrors.NotYetImplemented, get.getError().getErrorCode());
    }
}
