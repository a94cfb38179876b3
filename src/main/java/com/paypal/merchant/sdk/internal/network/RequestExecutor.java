/*
 * Contract for executors that run a ServiceRequest and deliver through ResponseListener.
 */
package com.paypal.merchant.sdk.internal.network;

import android.content.Context;

public interface RequestExecutor {
    void init(Context context);
    boolean isReady();

    void execute(ServiceRequest request, ResponseListener responseCallback);
}
