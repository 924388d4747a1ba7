/*
 * Shows the message query parameter as a short toast by posting it to the UI thread through
 * UiThreadManager, and returns success right away without waiting for the toast to appear.
 */
package com.valdaria.weme.web.protocol;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.valdaria.weme.WmError;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.UiThreadManager;

public class ToastHandler extends WebAppProtocolHandler {

    @Override
    protected ResponseData handleInternal(final WebView webView, Uri uri) {
        // Declared final so that the anonymous Runnable can capture it.
        final String toastMessage = uri.getQueryParameter("message");

        UiThreadManager.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(webView.getContext(), toastMessage, Toast.LENGTH_SHORT).show();
            }
        });

        return new ResponseData(WmError.getSuccessResult(WebAppProtocolHandler.DOMAIN));
    }

}
