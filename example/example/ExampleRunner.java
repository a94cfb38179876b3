/*
 * Runs the checkout once under Robolectric and waits for it to end. The server URL and token reach
 * the activity as intent extras. A wall-clock deadline bounds the loop that drains the main
 * looper. The server is stopped in a finally block whatever the outcome.
 */
package example;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PaymentServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the example under Robolectric: starts the stand-in payment server, grants the permissions
 * the SDK asks for, starts CheckoutActivity and runs the main looper until it is done.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    @Test
    public void run() throws Exception {
        // The token given to the server and EXTRA_TOKEN below are the same string, so change them
        // together.
        PaymentServer server = PaymentServer.start(0, "example-token");
        try {
            // The permissions are granted before the activity is built, so they are in place when
            // onCreate starts the SDK.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                    .putExtra(CheckoutActivity.EXTRA_SERVER_URL, server.url())
                    .putExtra(CheckoutActivity.EXTRA_TOKEN, "example-token");
            // setup() drives the activity through create, start and resume, so onCreate starts the
            // chain here.
            ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
            // The deadline is 30 seconds in milliseconds.
            long end = System.currentTimeMillis() + 30000;
            while (!controller.get().isFinished() && System.currentTimeMillis() < end) {
                // idle() runs the tasks queued on the main looper. The short sleep gives work on
                // other threads time to post its results.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Fails only when the deadline passed before isFinished turned true.
            assertTrue("the example did not finish", controller.get().isFinished());
        } finally {
            server.stop();
        }
    }
}
