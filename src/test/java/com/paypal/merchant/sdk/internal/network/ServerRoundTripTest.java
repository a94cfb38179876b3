/*
 * Runs SDK network requests end to end against local HTTP servers under Robolectric: the
 * PaymentServer that SdkTestSupport starts for REST and GM adapter calls, and for the XML cases an
 * in-process HttpServer whose reply each step sets. Every request goes through deliver, which
 * gives a RequestExecutor a listener that builds a new response from a supplier and records what
 * comes back, then idles the test until something arrives. Tests log in through SdkTestSupport
 * before sending: OAuth for the status request, GMAPI for GM adapter operations. Where a test
 * loops, the same request goes through both the Volley-based and the plain executor, and both must
 * reach the same outcome.
 */
package com.paypal.merchant.sdk.internal.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.paypal.merchant.sdk.PayPalHereSDK;
import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.a.request.DeviceInterrogationRequest;
import com.paypal.merchant.sdk.internal.a.request.DeviceInterrogationResponse;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeRequest;
import com.paypal.merchant.sdk.internal.a.request.MerchantInitializeResponse;
import com.paypal.merchant.sdk.internal.api.request.MerchantStatusResponse;
import com.paypal.merchant.sdk.internal.api.request.StatusRequest;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.PaymentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    /** Delivers through the executor with a callback that builds a new response on every getResponse. */
    private static ServiceResponse deliver(RequestExecutor executor, ServiceRequest request,
            final Supplier<? extends ServiceResponse> fresh) {
        // The AtomicReference carries the response from whatever thread the executor calls deliver
        // on to the polling check below, and lets the anonymous listener write to a variable it
        // captures.
        final AtomicReference<ServiceResponse> delivered = new AtomicReference<ServiceResponse>();
        executor.execute(request, new ResponseListener<ServiceResponse>() {
            @Override
            public ServiceResponse getResponse() {
                // Each call gets a new object from the supplier, so two calls to getResponse never
                // hand out the same instance to be filled.
                return fresh.get();
            }

            @Override
            public void deliver(ServiceResponse response) {
                delivered.set(response);
            }
        });
        // A false result from idleUntil fails the test here with a message, instead of failing
        // later on a null response.
        assertTrue("no answer delivered", SdkTestSupport.idleUntil(() -> delivered.get() != null));
        return delivered.get();
    }

    @Test
    public void serverSelectionReportsTheAddedServer() {
        PaymentServer server = SdkTestSupport.start();
        // start selects its server under SERVER_NAME, so the current name, the configured map and
        // the endpoint builder all lead to the PaymentServer url; an endpoint is that url plus '/'
        // and the operation name, e.g. url + "/MerchantTakePayment".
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
        // Selects the test server again, so the global selection is left as start set it.
        PayPalHereSDK.setServerName(SdkTestSupport.SERVER_NAME);
    }

    @Test
    public void restRequestGoesOutWithItsOwnMethodAndTheFilledResponseIsDelivered() {
        SdkTestSupport.loginOAuth();
        // StatusRequest is a GET; a POST to it is refused by the server
        for (RequestExecutor executor : new RequestExecutor[] {VolleyServiceImpl.getInstance(), ServiceImpl.getInstance()}) {
            // Both executors must deliver a successful response whose status name is Ready.
            MerchantStatusResponse status = (MerchantStatusResponse) deliver(executor, new StatusRequest(),
                MerchantStatusResponse::new);
            assertTrue(status.isSuccess());
            assertEquals("Ready", status.getStatus().getName());
        }
    }

    @Test
    public void gmAdapterOperationReachesTheParser() {
        SdkTestSupport.loginGmapi();
        // Sent through ServiceImpl alone; checking the email and currency against the
        // PaymentServer merchant shows that the reply was parsed into the response fields and not
        // only marked as a success.
        MerchantInitializeResponse init = (MerchantInitializeResponse) deliver(ServiceImpl.getInstance(),
            new MerchantInitializeRequest(), MerchantInitializeResponse::new);
        assertTrue(init.isSuccess());
        assertEquals(PaymentServer.MERCHANT_EMAIL, init.getEmail());
        assertEquals("USD", init.getCurrencyCode());
    }

    @Test
    public void noReplyAtAllIsDeliveredAsAnError() throws Exception {
        SdkTestSupport.loginOAuth();
        int port;
        // Binding port 0 lets the system pick a free port; closing the socket at once leaves that
        // port with nothing listening, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // getPath returns this full url, so the request goes to the closed port instead of the
        // configured server.
        final String closed = "http://127.0.0.1:" + port + "/webapps/hereapi/merchant/v1/status";
        for (RequestExecutor executor : new RequestExecutor[] {VolleyServiceImpl.getInstance(), ServiceImpl.getInstance()}) {
            ServiceResponse response = deliver(executor, new StatusRequest() {
                @Override
                public String getPath() {
                    return closed;
                }
            }, MerchantStatusResponse::new);
            // A refused connection must come back through deliver, from both executors, as a
            // failed response whose first error code is 01038.
            assertFalse(response.isSuccess());
            assertEquals("01038", response.getErrors().get(0).getErrorCode());
        }
    }

    @Test
    public void xmlRepliesAreReadOnThePlatformParser() throws Exception {
        SdkTestSupport.loginGmapi();
        // the SOAP operations are not in the stand-in, so a bare server gives the replies
        final String[] reply = new String[1];
        // Port 0 takes a free port and backlog 0 the system default. The handler answers every
        // path with 200 and whatever reply[0] holds at that moment, so each step below sets
        // reply[0] before it sends.
        HttpServer soap = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        soap.createContext("/", exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        soap.start();
        final String url = "http://127.0.0.1:" + soap.getAddress().getPort() + "/GMAdapter/DeviceInterrogation";
        // Each deliver below gets a new request from the supplier; the anonymous subclass only
        // points getPath at the bare server.
        Supplier<ServiceRequest> interrogation = () -> new DeviceInterrogationRequest() {
            @Override
            public String getPath() {
                return url;
            }
        };
        // head and tail wrap each reply in the SOAP envelope and the DeviceInterrogationResponse
        // element, so a step gives only the inner elements.
        String head = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>\n"
            + "<ns2:DeviceInterrogationResponse xmlns:ns2=\"urn:pt\">\n";
        String tail = "</ns2:DeviceInterrogationResponse>\n</soap:Body></soap:Envelope>";
        // the parser factory of the device
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
        // no phone id and no Wi-Fi MAC: the request is still built
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null);
        // The WifiManager comes from the SdkCore context, so the WifiInfo without a MAC is the one
        // the SDK sees while building the request.
        shadowOf((WifiManager) SdkCore.getContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(noMac);
        // finally clears the parser property and stops the server even when an assertion fails; a
        // system property is JVM-wide and would otherwise carry into later tests.
        try {
            // A success reply: userName comes from deviceAuthDetails, and authMethod is read from
            // the text "2" as the int 2.
            reply[0] = head + "  <ack>Success</ack>\n  <deviceReferenceToken>drt-1</deviceReferenceToken>\n"
                + "  <securityDetails><applicationNonce>an-1</applicationNonce><deviceNonce>dn-1</deviceNonce></securityDetails>\n"
                + "  <deviceAuthDetails><userName>Sam</userName><authMethod>2</authMethod></deviceAuthDetails>\n" + tail;
            DeviceInterrogationResponse ok = (DeviceInterrogationResponse) deliver(ServiceImpl.getInstance(), interrogation.get(),
                DeviceInterrogationResponse::new);
            // The error list serves as the assertion message, so a failed parse shows its errors.
            assertTrue(String.valueOf(ok.getErrors()), ok.isSuccess());
            assertEquals("Sam", ok.userName);
            assertEquals(2, ok.authMethod);

            // an indented legacy error, and a body that is not XML, are errors
            reply[0] = head + "  <ack>Failure</ack>\n  <error>\n    <errorId>580022</errorId>\n"
                + "    <severity>Error</severity>\n    <message>Bad value</message>\n  </error>\n" + tail;
            ServiceResponse failed = deliver(ServiceImpl.getInstance(), interrogation.get(), DeviceInterrogationResponse::new);
            assertFalse(failed.isSuccess());
            // The legacy errorId becomes the error code, and severity and message are joined as
            // "Error: Bad value".
            assertEquals("580022", failed.getErrors().get(0).getErrorCode());
            assertEquals("Error: Bad value", failed.getErrors().get(0).getMessage());

            // A plain-text body can't be parsed as XML, yet it must still be delivered, as a
            // failure with code 01034.
            reply[0] = "Service Unavailable";
            ServiceResponse garbled = deliver(ServiceImpl.getInstance(), interrogation.get(), DeviceInterrogationResponse::new);
            assertFalse(garbled.isSuccess());
            assertEquals("01034", garbled.getErrors().get(0).getErrorCode());
        } finally {
            System.clearProperty("javax.xml.parsers.DocumentBuilderFactory");
            // A delay of 0 stops the server without waiting for open exchanges.
            soap.stop(0);
        }
    }
}
