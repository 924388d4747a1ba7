package com.valdaria.weme.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.UiThreadManager;

import java.util.concurrent.CountDownLatch;

/**
 * AlertDialog 에 관련된 유틸리티 클래스.
 */
public final class DialogUtil {
    private static final String TAG = "DialogUtil"; //$NON-NLS-1$

    private DialogUtil() {
    }

    /**
     * AlertDialog 를 호출하고 응답이 되돌아 올 때까지 Blocking 한다.
     * 
     * @param builder AlertDialog.Builder
     */
    public static void showAlertDialog(final AlertDialog.Builder builder) {
        // The latch is counted down only from the dismiss listener, so the caller stays blocked
        // until the dialog is closed; calling this on the UI thread would block the thread that
        // has to show the dialog.
        final CountDownLatch signal = new CountDownLatch(1);

        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog ad = builder.create();

                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        signal.countDown();
                    }
                });

                ad.show();
            }
        });

        // An interrupt ends the wait early; it is logged and the thread's interrupt status is set
        // again for the caller, while the dialog may still be showing.
        try {
            signal.await();
        } catch (InterruptedException e) {
            WmLog.e(TAG, e.toString(), e);
            Thread.currentThread().interrupt();
        }
    }
}
