/*
 * Checks SDK startup. After SdkTestSupport.start(), the card reader, transaction and merchant
 * managers exist and the installation id has been handed to the risk component. The reported
 * version must equal the sdkVersion in the raw/log.properties resource on the test classpath. A
 * second init with another client id must leave both the client id and the manager instances as
 * they were.
 */
package com.paypal.merchant.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.paypal.merchant.sdk.internal.SdkCore;
import com.truvie.risk.RiskComponent;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreStartTest {

    @Test
    public void initStartsTheSdkOnceWithItsVersion() throws Exception {
        // init on the main thread, with the location permission granted
        SdkTestSupport.start();
        CardReaderManager readers = PayPalHereSDK.getCardReaderManager();
        TransactionManager transactions = PayPalHereSDK.getTransactionManager();
        MerchantManager merchants = PayPalHereSDK.getMerchantManager();
        assertNotNull(readers);
        assertNotNull(transactions);
        assertNotNull(merchants);

        // on the first start the risk component gets the installation id made for it
        assertNotNull(SdkCore.getInstallationGuid());
        // The object read from RiskComponent is cast to JSONObject. optString with a null default
        // makes a missing app_guid fail the comparison instead of matching some default text.
        assertEquals(SdkCore.getInstallationGuid(), ((JSONObject) RiskComponent.a().f()).optString("app_guid", null));

        Properties props = new Properties();
        // Try-with-resources closes the stream. If the resource is absent, getResourceAsStream
        // gives null and Properties.load throws, so the test fails here rather than comparing
        // against nothing.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("raw/log.properties")) {
            props.load(in);
        }
        // Asserting non-null first stops the next equality from passing with null on both sides.
        assertNotNull(props.getProperty("sdkVersion"));
        assertEquals(props.getProperty("sdkVersion"), PayPalHereSDK.getVersionInfo());

        // a second init changes nothing
        PayPalHereSDK.init(RuntimeEnvironment.getApplication(), "another-client");
        // The client id stays the one from the first start; the "another-client" passed to the
        // second init is ignored.
        assertEquals(SdkTestSupport.CLIENT_ID, SdkCore.getClientId());
        // assertSame checks identity: the managers must not be rebuilt by the second init.
        assertSame(readers, PayPalHereSDK.getCardReaderManager());
        assertSame(merchants, PayPalHereSDK.getMerchantManager());
    }
}
