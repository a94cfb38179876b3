/*
 * Listens for Android connectivity broadcasts and records in SdkCore whether a network is
 * available.
 */
package com.paypal.merchant.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "PPHSDK+NetworkConnectivityReceiver";

    private static NetworkConnectivityReceiver instance;

    /**
     * Lazily creates one shared receiver; there is no synchronization.
     */
    public static NetworkConnectivityReceiver getInstance() {
        if (instance == null)
            instance = new NetworkConnectivityReceiver();

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        SdkLogger.logDebug(TAG, "onReceive." + intentAction);

        // Other actions are ignored.
        if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // A missing extra reads as false, so a broadcast without it marks the network as
            // available.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                SdkCore.setNetworkAvailable(false);
            } else {
                SdkCore.setNetworkAvailable(true);
            }
        }
    }
}
