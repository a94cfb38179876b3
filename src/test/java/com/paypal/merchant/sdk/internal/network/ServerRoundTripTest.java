package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.AuthenticationListener;
import com.paypal.merchant.sdk.MerchantManager;
import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.a.request.CheckRefundEligibilityRequest;
import com.paypal.merchant.sdk.internal.a.request.EligibilityResponse;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeRequest;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeResponse;
import com.paypal.merchant.sdk.internal.api.request.MerchantStatusResponse;
import com.paypal.merchant.sdk.internal.api.request.StatusRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import standin.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {
    private PaymentServer server;

    @Before
    public void setUp() {
        server = SdkTestSupport.start();
    }

    @Test
    public void serverSelectionReportsTheAddedServer() {
        assertEquals(SdkTestSupport.SERVER_NAME, PayPalHereSDK.getCurrentServer());
        assertEquals(server.url(), PayPalHereSDK.getAllConfiguredServersMap().get(SdkTestSupport.SERVER_NAME));
        assertTrue(Arrays.asList(PayPalHereSDK.getAvailableServers())
            .containsAll(Arrays.asList(PayPalHereSDK.Live, PayPalHereSDK.Sandbox, SdkTestSupport.SERVER_NAME)));
        assertEquals(server.url() + "/MerchantTakePayment", ServerConfig.buildEndpointUrl("MerchantTakePayment"));

        // a bare url is listed under its own name; the selected url loses its trailing '/'
        PayPalHereSDK.setOptionalServerList("http://127.0.0.1:9/");
        PayPalHereSDK.setServerName("http://127.0.0.1:9/");
        assertEquals("http://127.0.0.1:9/", PayPalHereSDK.getCurrentServer());
        assertEquals("http://127.0.0.1:9", ServerConfig.getSelectedServerUrl());
        PayPalHereSDK.setServerName(SdkTestSupport.SERVER_NAME);
    }

    @Test
    public void restRequestAndRefusalReachTheParser() {
        SdkTestSupport.loginOAuth();
        MerchantStatusResponse status = execute(VolleyServiceImpl.getInstance(), new StatusRequest(), new MerchantStatusResponse());
        assertTrue(status.isSuccess());
        assertEquals("Ready", status.getStatus().getName());
        assertEquals(Arrays.asList("card", "tab", "chip"), status.getStatus().getTags());

        // another token: the REST error body says "Invalid Token", which tells the listeners
        final AtomicInteger told = new AtomicInteger();
        AuthenticationListener listener = new AuthenticationListener() {
            @Override
            public void onInvalidToken() {
                told.incrementAndGet();
            }
        };
        PayPalHereSDK.registerAuthenticationListener(listener);
        try {
            PPError<MerchantManager.MerchantErrors> error = SdkTestSupport.loginOAuth("stale-token").getError();
            assertEquals(MerchantManager.MerchantErrors.Unknown, error.getErrorCode());
            assertTrue(error.getDetailedMessage(), error.getDetailedMessage().contains("Invalid Token"));
            assertEquals(1, told.get());
        } finally {
            PayPalHereSDK.unregisterAuthenticationListener(listener);
        }
    }

    @Test
    public void gmAdapterOperationAndRefusalReachTheParser() {
        SdkTestSupport.loginGmapi();
        MerchantInitializeResponse init = execute(ServiceImpl.getInstance(), new MerchantInitializeRequest(),
            new MerchantInitializeResponse());
        assertTrue(init.isSuccess());
        assertEquals(PaymentServer.MERCHANT_EMAIL, init.getTxnNum());
        assertEquals("USD", init.getCurrencyCode());

        EligibilityResponse refused = execute(VolleyServiceImpl.getInstance(),
            new CheckRefundEligibilityRequest("INV2-NONE-NONE-NONE-NONE", "", false, false, "1"), new EligibilityResponse());
        assertFalse(refused.isSuccess());
        List<?> errors = refused.getErrors();
        assertEquals(1, errors.size());
        assertEquals("600036", ((com.paypal.merchant.sdk.internal.exception.ErrorResponseException) errors.get(0)).getErrorType());
    }

    private static <T extends ServiceResponse> T execute(RequestExecutor executor, ServiceRequest request, final T response) {
        final AtomicBoolean delivered = new AtomicBoolean();
        executor.execute(request, new ResponseCallback2<T>() {
            @Override
            public T getResponse() {
                return response;
            }

            @Override
            public void deliver(T r) {
                delivered.set(true);
            }
        });
        assertTrue("no answer delivered", SdkTestSupport.idleUntil(delivered::get));
        return response;
    }
}
