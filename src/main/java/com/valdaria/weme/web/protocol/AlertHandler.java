/*
 * Turns a web page's alert request into a native dialog and blocks the handling thread until the
 * user picks a button, then returns that button's zero-based index as a string. One or two buttons
 * become positive and negative dialog buttons with the message as the body. Three or more become a
 * single-choice list with the message as the title. Every click listener stores the index in a
 * shared MutexLock before unlocking it, and the waiting code reads it back after lock.lock()
 * returns.
 */
package com.valdaria.weme.web.protocol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.ui.DialogManager;
import com.valdaria.weme.util.MutexLock;

public class AlertHandler extends WebAppProtocolHandler {

    private static final String TAG = "AlertHandler";

    @Override
    protected ResponseData handleInternal(final WebView webView, Uri uri) {
        String message = uri.getQueryParameter("message");
        // A missing or non-numeric count throws here; WebAppProtocolHandler.handle catches the
        // exception and reports it as an invalid-parameter result.
        int numOfButtons = Integer.parseInt(uri.getQueryParameter("numOfButtons"));
        WmLog.d(TAG, "message: "+message);
        WmLog.d(TAG, "numOfButtons: "+numOfButtons);
        String[] buttonNames = new String[numOfButtons];
        // Query keys are one-based (button1, button2, ...) while the array is zero-based, so
        // button1 lands in buttonNames[0].
        for(int index = 1; index <= numOfButtons; index++) {
            String buttonName = uri.getQueryParameter("button"+index);
            buttonNames[index-1] = buttonName;
            WmLog.d(TAG, "buttonName: "+buttonName);
        }
        if (numOfButtons < 1) {
            return new ResponseData(WmError.getResult(WebAppProtocolHandler.DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());

        final MutexLock lock = MutexLock.createLock();

        if (numOfButtons == 1) {
            builder.setMessage(message);
            builder.setPositiveButton(buttonNames[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WmLog.d(TAG, "onClick: "+which);
                    // The index must be stored before unlock so that the waiting thread finds it
                    // when lock.lock() returns.
                    lock.setData("SELECTED_BUTTON_INDEX", "0");
                    lock.unlock();
                    dialog.dismiss();
                }
            });
        } else if (numOfButtons == 2) {
            builder.setMessage(message);
            builder.setPositiveButton(buttonNames[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WmLog.d(TAG, "onClick: "+which);
                    lock.setData("SELECTED_BUTTON_INDEX", "0");
                    lock.unlock();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(buttonNames[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    WmLog.d(TAG, "onClick: "+which);
                    lock.setData("SELECTED_BUTTON_INDEX", "1");
                    lock.unlock();
                    dialog.dismiss();
                }
            });
        } else if (numOfButtons >= 3) {
            builder.setTitle(message);
            // Passing -1 preselects no item, and which is the tapped row's position, so tapping
            // the second of three names yields "1".
            builder.setSingleChoiceItems(buttonNames, -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WmLog.d(TAG, "onClick: "+which);
                            lock.setData("SELECTED_BUTTON_INDEX", Integer.toString(which));
                            lock.unlock();
                            dialog.dismiss();
                        }
            });
        }
        // With cancel disabled, the dialog can only close through a click listener; a back-press
        // dismissal would fire none of them and the lock would stay held.
        builder.setCancelable(false);

        DialogManager.showAlertDialog(builder);
        // Blocks until a button is chosen in the dialog
        lock.lock();

        String selectedButtonIndex = (String)lock.getData("SELECTED_BUTTON_INDEX");

        return new ResponseData(WmError.getSuccessResult(WebAppProtocolHandler.DOMAIN), selectedButtonIndex);
    }


}
