/*
 * Singleton RequestExecutor backed by a single-thread ExecutorService that init creates; execute
 * wraps each request and its listener in an HttpRequestTask.
 */
package com.paypal.merchant.sdk.internal.network;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request as an HttpRequestTask, one at a time, on its own thread. The callback is
 * delivered on that thread.
 */
public class ServiceImpl implements RequestExecutor {

    private static ServiceImpl INSTANCE = new ServiceImpl();

    public static RequestExecutor getInstance() {
        return INSTANCE;
    }

    private ExecutorService executor;

    @Override
    public synchronized void init(Context context) {
        // Repeated init calls keep the first executor.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public synchronized boolean isReady() {
        return executor != null;
    }

    @Override
    public void execute(ServiceRequest request, ResponseListener responseCallback) {
        // init must run first, because executor is null until then. With one thread, tasks run in
        // the order they were submitted.
        executor.submit(new HttpRequestTask(request, responseCallback));
    }
}
