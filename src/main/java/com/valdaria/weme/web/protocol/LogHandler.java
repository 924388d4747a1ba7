/*
 * Writes the page-supplied message to the debug log under the fixed tag WebAppLog, separate from
 * the per-handler tags used elsewhere, and always reports success.
 */
package com.valdaria.weme.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;

public class LogHandler extends WebAppProtocolHandler {

    private static final String TAG = "WebAppLog";

    @Override
    protected ResponseData handleInternal(WebView webView, Uri uri) {
        String message = uri.getQueryParameter("message");

        WmLog.d(TAG, message);

        return new ResponseData(WmError.getSuccessResult(WebAppProtocolHandler.DOMAIN));
    }

}
