/*
 * Runs tasks off the calling thread on one shared static executor. Each task is wrapped so that
 * any Throwable other than AssertionFailedError, OutOfMemoryError included, is logged and
 * swallowed, and does not end the worker thread.
 */
package com.valdaria.weme.common;

import com.valdaria.weme.WmLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.AssertionFailedError;

/**
 * Helper class for task run at not main thread.
 */
public final class ThreadPoolManager {
    private static final String TAG = "ThreadPoolManager";
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAX_POOL_SIZE = 10;
    /**
     * With an unbounded LinkedBlockingQueue the executor adds threads beyond the core size only
     * when the queue rejects a task, which never happens. So at most 5 threads run, and the rest
     * of the tasks wait in FIFO order.
     */
    private static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private ThreadPoolManager() {
    }

    /**
     * Run task on thread
     *
     * @param runnable This should not be null
     */
    public static void run(final Runnable runnable) {
        WmLog.v(TAG, "run: " + runnable);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (AssertionFailedError t) {	// Let failing test assertions propagate
                    throw t;
                } catch (OutOfMemoryError t) {
                    WmLog.e(TAG, "OutOfMemoryError", t);
                } catch (Throwable t) {
                    WmLog.e(TAG, t.toString(), t);
                }
            }
        });
    }

}
