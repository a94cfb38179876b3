/*
 * Checks the SDK's CAL event logging from both ends: what reaches the remote log client and the
 * PaymentServer under each login, how a call's failure is recorded in the queued message, and that
 * a saved queue reads back unchanged. The tests reach into CalLoggingServiceImpl's shared
 * mainQueue to see what is waiting to be sent. The server's received events are found by a marker
 * string unique to each test, built with System.nanoTime so that events left by other tests never
 * match.
 */
package com.paypal.merchant.sdk.internal.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.paypal.merchant.sdk.SdkTestSupport;
import com.paypal.merchant.sdk.domain.PPError;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.model.InvoiceImpl;
import com.paypal.merchant.sdk.internal.remotelog.RemoteLogClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class CoreCalLoggingTest {

    /**
     * Returns the first event the server received whose JSON text contains the marker, or null if
     * none does yet; callers poll it until an event appears.
     */
    private static JSONObject eventWith(PaymentServer server, String text) {
        for (JSONObject event : server.calEvents()) {
            if (event.toString().contains(text)) {
                return event;
            }
        }
        return null;
    }

    /**
     * A WARN message marked SUCCESS; only the details change, so each test can find its own event
     * by them.
     */
    private static CalMessage message(String details) {
        return new CalMessage.Builder().withActionId("Message").withDetails(details)
            .withLevel(CalLoggingService.LogLevel.WARN).withStatus(CalLoggingService.AckStatus.SUCCESS).build();
    }

    @Test
    public void loggedErrorsReachTheRemoteClientAndTheServerInABatch() throws Exception {
        final PaymentServer server = SdkTestSupport.start();
        SdkTestSupport.loginOAuth();
        final String marker = "till-drawer-jam-" + System.nanoTime();
        // the main queue holds 25; the timer sends 5 of them every 30 s once 10 are queued
        for (int i = 0; i < 25; i++) {
            // Errors logged through SdkLogger are forwarded to the remote log client at once, but
            // reach the CAL server only with the timer's batches.
            SdkLogger.logError("CoreCal", marker);
        }
        assertTrue(RemoteLogClient.received().contains("log 2 CoreCal: " + marker));

        // Real time is needed here because the batch is sent by a timer; 40 seconds covers one
        // 30-second send, polled every 200 ms.
        long end = System.currentTimeMillis() + 40000;
        while (eventWith(server, marker) == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        JSONObject event = eventWith(server, marker);
        assertNotNull("no CAL batch arrived", event);
        assertEquals("BIZ", event.getString("type"));
        assertEquals("Message.CLIENT", event.getString("name"));
        // The error level shows as status -1 both on the event and as result in the data, although
        // it was logged without any status.
        assertEquals("-1", event.getString("status"));
        // Under OAuth the data field is a single key=value string joined by &, and it starts with
        // the session id.
        String data = event.getString("data");
        assertTrue(data, data.startsWith("sessionId="));
        assertTrue(data, data.contains("&actionId=Message&level=ERROR&result=-1&details=" + marker));
    }

    @Test
    public void gmAdapterSendsCalAddEventAndARefusedBatchIsQueuedAgain() throws Exception {
        final PaymentServer server = SdkTestSupport.start();
        SdkTestSupport.loginGmapi();
        final String marker = "gma-" + System.nanoTime();
        CalMessage sent = message(marker);
        CalLoggingServiceImpl.getInstance().logMessage(sent);
        // Logs the message, then sends it straight away rather than waiting for the timer.
        CalLoggingServiceImpl.getInstance().sendMessages(Arrays.asList(sent));
        assertTrue(SdkTestSupport.idleUntil(() -> eventWith(server, marker) != null));
        // Under the GM adapter the data arrives as a nested JSON object, not the query string seen
        // under OAuth.
        JSONObject data = eventWith(server, marker).getJSONObject("data");
        assertEquals("Message", data.getString("actionId"));
        assertEquals("WARN", data.getString("level"));

        // a token the server refuses (401): the batch goes back on the queue, counted
        try {
            // Logging in with a token the server refuses makes the next send fail.
            SdkTestSupport.loginOAuth("stale-token");
            final CalMessage refused = message("refused-" + System.nanoTime());
            refused.setTimestamp(new Date());
            CalLoggingServiceImpl.getInstance().sendMessages(Arrays.asList(refused));
            // The refused message is marked with error code 1, which the test waits for before
            // checking the queue.
            assertTrue(SdkTestSupport.idleUntil(() -> refused.getErrorCode() == 1));
            assertTrue(((CalLoggingServiceImpl) CalLoggingServiceImpl.getInstance()).mainQueue.contains(refused));
            assertEquals(null, eventWith(server, "refused-"));
        } finally {
            // Restores a good login, so the stale token does not reach later tests even if an
            // assertion failed.
            SdkTestSupport.loginOAuth();
        }
    }

    @Test
    public void aCallThatFailedIsTracedAsFailed() {
        SdkTestSupport.loginOAuth();
        InvoiceImpl missing = new InvoiceImpl();
        missing.setInvoiceId("NO-SUCH-INVOICE");
        SdkTestSupport.Answer<Boolean, PPError<PPError.BasicErrors>> fetched = new SdkTestSupport.Answer<>();
        missing.fetchInvoice(fetched);
        // Reading the error makes the test wait for the fetch to finish before the queue is
        // searched.
        fetched.getError();
        CalMessage traced = null;
        // Keeps the last HereAPIGetInvoice message in the queue, the newest trace of that call.
        for (CalMessage m : ((CalLoggingServiceImpl) CalLoggingServiceImpl.getInstance()).mainQueue) {
            if ("HereAPIGetInvoice".equals(m.getActionId())) {
                traced = m;
            }
        }
        assertNotNull("the call was not traced", traced);
        assertNotNull(traced.getData());
        assertEquals(CalLoggingService.AckStatus.FAIL, traced.getStatus());
    }

    @Test
    public void savedQueueIsReadBack() throws Exception {
        CalQueueStore store = new CalQueueStore(RuntimeEnvironment.getApplication());
        // Both stores use the same queue name, so the second reads what the first saved.
        store.setMainQueueName("CoreCalQueue");
        List<CalMessage> queued = new ArrayList<CalMessage>();
        // long enough that the file takes more than one 1 KB read
        for (int i = 0; i < 12; i++) {
            // Each details string carries 100 padding characters, so twelve messages come to well
            // over 1 KB.
            CalMessage m = message("queued " + i + " " + new String(new char[100]).replace('\0', 'x'));
            // Timestamps one millisecond apart, with a fixed session id, so the JSON of each
            // message is fixed and can be compared text to text.
            m.setTimestamp(new Date(1700000000000L + i));
            m.setSessionId("session-1");
            queued.add(m);
        }
        store.saveMainQueue(queued);

        CalQueueStore next = new CalQueueStore(RuntimeEnvironment.getApplication());
        next.setMainQueueName("CoreCalQueue");
        Collection<CalMessage> read = next.loadMainQueue();
        assertEquals(queued.size(), read.size());
        int i = 0;
        for (CalMessage m : read) {
            // Compares in order, so the stored queue must keep the order in which the messages
            // were saved.
            assertEquals(queued.get(i++).toJson().toString(), m.toJson().toString());
        }
    }
}
