/*
 * Hands the url query parameter to AppUtil.launchViewer as given and reports success;
 * WebAppProtocolHandler.handle turns any exception from the launch into an invalid-parameter
 * result.
 */
package com.valdaria.weme.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.util.AppUtil;

public class OpenBrowserHandler extends WebAppProtocolHandler {

    @Override
    protected ResponseData handleInternal(WebView webView, Uri uri) {
        String url = uri.getQueryParameter("url");

        AppUtil.launchViewer(webView.getContext(), url);

        return new ResponseData(WmError.getSuccessResult(WebAppProtocolHandler.DOMAIN));
    }

}
