/*
 * Sets the SDK up against a local PaymentServer and lets tests wait for asynchronous answers by
 * running the Robolectric main looper. Every login helper calls start() first. It then installs
 * credentials with an Answer as the handler and waits through idleUntil until that handler is
 * called. Answer keeps either a success value or an error. get() and getError() read it and fail
 * the test when the handler is not called within WAIT_MS or gave the other outcome.
 */
package com.paypal.merchant.sdk;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.paypal.merchant.sdk.domain.DefaultResponseHandler;
import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.domain.credentials.GmapiCredentials;
import com.paypal.merchant.sdk.internal.MerchantManagerImpl;
import com.paypal.merchant.sdk.internal.SdkCore;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.PaymentServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test set-up. The SDK's state is static (init acts once per JVM), so the stand-in server
 * is started and the SDK initialised against it once; every call of start() grants the location
 * permissions again, because Robolectric resets them between tests. Call everything from the test
 * thread (Robolectric's main thread).
 */
public final class SdkTestSupport {
    /**
     * The token the PaymentServer is started with. loginOAuth() and loginGmapi() use it, while the
     * overloads take another token so a test can see the server refuse it.
     */
    public static final String TOKEN = "test-token";
    public static final String CLIENT_ID = "test-client";
    public static final String SERVER_NAME = "standin";
    /**
     * The upper bound for idleUntil, and therefore for every await: 15000 ms.
     */
    private static final long WAIT_MS = 15000;

    /**
     * Null until the first start(). Once it is set, later calls skip starting the server and
     * initialising the SDK.
     */
    private static PaymentServer server;

    private SdkTestSupport() {
    }

    /** Starts the stand-in and initialises the SDK against it (once), and returns the stand-in. */
    public static synchronized PaymentServer start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        if (server == null) {
            try {
                server = PaymentServer.start(0, TOKEN);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // init and the server list run only once. The list maps SERVER_NAME to the server's
            // URL as one "name=url" string.
            PayPalHereSDK.init(app, CLIENT_ID);
            PayPalHereSDK.setOptionalServerList(SERVER_NAME + "=" + server.url());
        }
        // These are set on every call rather than only the first, so each test begins with this
        // server selected and the network marked available, whatever an earlier test left.
        PayPalHereSDK.setServerName(SERVER_NAME);
        SdkCore.setNetworkAvailable(true);
        return server;
    }

    /** Logs in as an app would, with its own OAuth credentials for the stand-in's token. */
    public static Answer<Merchant, PPError<MerchantManager.MerchantErrors>> loginOAuth(final String token) {
        start();
        Answer<Merchant, PPError<MerchantManager.MerchantErrors>> answer = new Answer<>();
        // An anonymous Credentials reports the given token with OAUTH. The login outcome, success
        // or error, ends up in the returned Answer.
        PayPalHereSDK.setCredentials(new Credentials() {
            @Override
            public String getToken() {
                return token;
            }

            @Override
            public AuthMethod getAuthMethod() {
                return AuthMethod.OAUTH;
            }
        }, answer);
        // The result of await() is ignored here. Callers inspect the Answer, and get() or
        // getError() wait again before failing.
        answer.await();
        return answer;
    }

    /** Logs in with OAuth and returns the active merchant; fails the test if that did not work. */
    public static Merchant loginOAuth() {
        return loginOAuth(TOKEN).get();
    }

    /** Logs in through the GMAdapter (GmapiCredentials; the SDK then initialises the merchant). */
    public static Answer<Merchant, PPError<MerchantManager.MerchantErrors>> loginGmapi(String token) {
        start();
        Answer<Merchant, PPError<MerchantManager.MerchantErrors>> answer = new Answer<>();
        PayPalHereSDK.setCredentials(new GmapiCredentials(token), answer);
        answer.await();
        return answer;
    }

    /** Logs in through the GMAdapter and returns the active merchant; fails the test if that did not work. */
    public static Merchant loginGmapi() {
        return loginGmapi(TOKEN).get();
    }

    /** Delivers a location fix (e.g. after checkinMerchant asked for one). */
    public static void deliverLocation(double latitude, double longitude) {
        // The fix goes to the LocationManager that MerchantManagerImpl holds, not to a fresh one.
        LocationManager manager = ((MerchantManagerImpl) MerchantManagerImpl.getInstance()).getLocationManager();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The GPS provider is enabled through the shadow before the fix is simulated. idle() then
        // runs the location callbacks queued on the main looper.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds (Volley and the SDK's tasks deliver there
     * from their own threads), for at most 15 s; returns whether it held.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        // The deadline is fixed once. Because the condition is tested before the clock, it is
        // checked one last time after the deadline has passed.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // A short sleep between idles gives other threads time to post their results
                // without a busy spin.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports failure, so a waiting helper fails the
                // test instead of hiding the interrupt.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** A handler that keeps what it is given; await() idles until it is called. */
    public static final class Answer<T, E> implements DefaultResponseHandler<T, E> {
        /**
         * The fields are volatile so the test thread's poll of done sees what a callback wrote,
         * whichever thread ran it.
         */
        public volatile T value;
        public volatile E error;
        public volatile boolean done;

        @Override
        public void onSuccess(T response) {
            value = response;
            // done is written after value or error, so a reader that sees done as true also sees
            // the result.
            done = true;
        }

        @Override
        public void onError(E e) {
            error = e;
            done = true;
        }

        /** @return whether the handler was called within 15 s */
        public boolean await() {
            return idleUntil(() -> done);
        }

        /** The success value; an AssertionError if the handler got an error or was not called. */
        public T get() {
            if (!await()) {
                throw new AssertionError("the handler was not called");
            }
            if (error != null) {
                // PPError errors are shown as code and detailed message; any other error type
                // falls back to String.valueOf.
                String text = error instanceof PPError ? ((PPError<?>) error).getErrorCode() + ": "
                    + ((PPError<?>) error).getDetailedMessage() : String.valueOf(error);
                throw new AssertionError("the handler got an error: " + text);
            }
            // The value can be null if onSuccess itself was given null.
            return value;
        }

        /** The error; an AssertionError if the handler succeeded or was not called. */
        public E getError() {
            if (!await()) {
                throw new AssertionError("the handler was not called");
            }
            if (error == null) {
                throw new AssertionError("the handler succeeded with " + value);
            }
            return error;
        }
    }
}
