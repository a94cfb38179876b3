package com.paypal.merchant.sdk.internal.network;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeRequest;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeResponse;
import com.paypal.merchant.sdk.internal.api.request.MerchantStatusResponse;
import com.paypal.merchant.sdk.internal.api.request.StatusRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    /** Delivers through the executor with a callback that builds a new response on every getResponse. */
    private static ServiceResponse deliver(RequestExecutor executor, ServiceRequest request,
            final Supplier<? extends ServiceResponse> fresh) {
        final AtomicReference<ServiceResponse> delivered = new AtomicReference<ServiceResponse>();
        executor.execute(request, new ResponseCallback2<ServiceResponse>() {
            @Override
            public ServiceResponse getResponse() {
                return fresh.get();
            }

            @Override
            public void deliver(ServiceResponse response) {
                delivered.set(response);
            }
        });
        assertTrue("no answer delivered", SdkTestSupport.idleUntil(() -> delivered.get() != null));
        return delivered.get();
    }

    @Test
    public void serverSelectionReportsTheAddedServer() {
        PaymentServer server = SdkTestSupport.start();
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
    public void restRequestGoesOutWithItsOwnMethodAndTheFilledResponseIsDelivered() {
        SdkTestSupport.loginOAuth();
        // StatusRequest is a GET; a POST to it is refused by the server
        for (RequestExecutor executor : new RequestExecutor[] {VolleyServiceImpl.getInstance(), ServiceImpl.getInstance()}) {
            MerchantStatusResponse status = (MerchantStatusResponse) deliver(executor, new StatusRequest(),
                MerchantStatusResponse::new);
            assertTrue(status.isSuccess());
            assertEquals("Ready", status.getStatus().getName());
        }
    }

    @Test
    public void gmAdapterOperationReachesTheParser() {
        SdkTestSupport.loginGmapi();
        MerchantInitializeResponse init = (MerchantInitializeResponse) deliver(ServiceImpl.getInstance(),
            new MerchantInitializeRequest(), MerchantInitializeResponse::new);
        assertTrue(init.isSuccess());
        assertEquals(PaymentServer.MERCHANT_EMAIL, init.getTxnNum());
        assertEquals("USD", init.getCurrencyCode());
    }

    @Test
    public void noReplyAtAllIsDeliveredAsAnError() throws Exception {
        SdkTestSupport.loginOAuth();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final String closed = "http://127.0.0.1:" + port + "/webapps/hereapi/merchant/v1/status";
        for (RequestExecutor executor : new RequestExecutor[] {VolleyServiceImpl.getInstance(), ServiceImpl.getInstance()}) {
            ServiceResponse response = deliver(executor, new StatusRequest() {
                @Override
                public String getPath() {
                    return closed;
                }
            }, MerchantStatusResponse::new);
            assertFalse(response.isSuccess());
            assertEquals("01038", response.getErrors().get(0).getErrorType());
        }
    }
}
