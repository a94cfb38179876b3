/*
 * A thread pool whose workers can be held between tasks. After pause, each worker waits in
 * beforeExecute before starting its next task until resume signals. Tasks already running finish,
 * and new submissions keep filling the queue while the pool is paused.
 */
package com.paypal.merchant.sdk.internal.cal;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import com.paypal.merchant.sdk.internal.logging.SdkLogger;

public class CalThreadPoolExecutor extends ThreadPoolExecutor {

	private boolean paused;
	private ReentrantLock pauseLock = new ReentrantLock();
	private Condition resumed = pauseLock.newCondition();

	public CalThreadPoolExecutor() {
		// Defaults are two threads, a 10-second keep-alive and a queue of 1000. With the default
		// handler, a submission arriving when that queue is full is rejected with
		// RejectedExecutionException.
		super(2, 2, 10 * 1000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1000));
		this.resume();
	}

	public CalThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.resume();
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		pauseLock.lock();
		try {
			while (paused) {
				resumed.await();
			}
		} catch (InterruptedException ie) {
			// If the worker is interrupted while waiting, its interrupt flag is set again and the
			// task then runs without waiting for resume.
			t.interrupt();
		} finally {
			pauseLock.unlock();
		}
	}

	public void pause() {
		pauseLock.lock();
		try {
			paused = true;
		} finally {
			pauseLock.unlock();
		}
	}

	public void resume() {
		pauseLock.lock();
		try {
			paused = false;
			resumed.signalAll();
		} finally {
			pauseLock.unlock();
		}
	}

	@Override
	public void shutdown() {
		SdkLogger.logError("CalLoggingService", "SHUTTING DOWN CAL THREAD EXECUTORS.");
		super.shutdown();
	}
}
