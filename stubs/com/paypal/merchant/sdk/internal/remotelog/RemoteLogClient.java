// Stand-in for the remote log viewer client that SdkLogger hands its messages to (it would
// connect to a log viewer host); no Maven artifact has it. It keeps every message it is given,
// in order, so they can be read back.
package com.paypal.merchant.sdk.internal.remotelog;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class RemoteLogClient {
    private static final List<String> received = new ArrayList<String>();

    public RemoteLogClient(Context context) {
    }

    /** The viewer host can't be had here: nothing is sent, the messages are kept. */
    public void connect(String host, int port, boolean ssl) {
    }

    public void logMarker(String marker) {
        keep("marker " + marker);
    }

    public void logTrace(String tag) {
        keep("trace " + tag);
    }

    public void logDetail(String tag) {
        keep("detail " + tag);
    }

    public void log(String tag, int level, String message) {
        keep("log " + level + " " + tag + ": " + message);
    }

    public void logEvent(String tag, int what, String action, String tag2, int level, String message) {
        keep("event " + level + " " + tag + " " + what + " " + action + ": " + message);
    }

    private static void keep(String entry) {
        synchronized (received) {
            received.add(entry);
        }
    }

    /** Everything every client was given so far, oldest first. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }
}
