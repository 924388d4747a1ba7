package com.valdaria.weme.common;

import android.os.Handler;
import android.os.Looper;

import com.valdaria.weme.WmLog;

import junit.framework.AssertionFailedError;

/**
 * Helper class for task run at main thread.
 */
public final class UiThreadManager {
    private static final String TAG = "UiThreadManager";
    /**
     * Bound to the main looper, so posts from any thread run on the UI thread. Posts made from the
     * UI thread itself run later, not inline.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThreadManager() {
    }

    /**
     * Run task on ui thread
     *
     * @param runnable This should not be null
     */
    public static void runOnUiThread(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Failures are logged and swallowed so a task cannot crash the main thread. Only
                // AssertionFailedError escapes.
                try {
                    runnable.run();
                } catch (AssertionFailedError t) {  // Let failing test assertions propagate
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
