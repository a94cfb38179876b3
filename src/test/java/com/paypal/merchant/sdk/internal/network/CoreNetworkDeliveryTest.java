package com.paypal.merchant.sdk.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.internal.api.request.EmptyResponse;
import com.paypal.merchant.sdk.internal.api.request.MerchantStatusResponse;
import com.paypal.merchant.sdk.internal.api.request.StatusRequest;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreNetworkDeliveryTest {

    /** Delivers through the executor with a callback that builds a new response on every getResponse. */
    private static ServiceResponse deliver(RequestExecutor executor, ServiceRequest request) {
        final AtomicReference<ServiceResponse> delivered = new AtomicReference<ServiceResponse>();
        executor.execute(request, new ResponseCallback2<ServiceResponse>() {
            @Override
            public ServiceResponse getResponse() {
                return request instanceof StatusRequest ? new MerchantStatusResponse() : new EmptyResponse();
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
    public void bothExecutorsSendTheRequestsOwnMethodAndDeliverTheResponseTheyFilled() {
        SdkTestSupport.loginOAuth();
        // StatusRequest is a GET; a POST to it is refused by the server
        for (RequestExecutor executor : new RequestExecutor[] {VolleyServiceImpl.getInstance(), ServiceImpl.getInstance()}) {
            MerchantStatusResponse status = (MerchantStatusResponse) deliver(executor, new StatusRequest());
            assertTrue(status.isSuccess());
            assertEquals("Ready", status.getStatus().getName());
        }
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
            });
            assertFalse(response.isSuccess());
            assertEquals("01038", response.getErrors().get(0).getErrorType());
        }
    }
}
