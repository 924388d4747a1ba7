/*
 * Opens the given market URL through AppUtil.launchViewer, and rejects the request as an invalid
 * parameter when marketUrl is empty or absent.
 */
package com.valdaria.weme.web.protocol;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.util.AppUtil;

public class LaunchMarketHandler extends WebAppProtocolHandler {

    @Override
    protected ResponseData handleInternal(WebView webView, Uri uri) {
        String marketUrl = uri.getQueryParameter("marketUrl");
        uri.getQueryParameter("requesterUri");

        if (TextUtils.isEmpty(marketUrl)) {
            return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER));
        }

        AppUtil.launchViewer(webView.getContext(), marketUrl);
        // Success only means that launchViewer returned without throwing;
        // WebAppProtocolHandler.handle turns an exception there into an error result.
        return new ResponseData(WmError.getSuccessResult(WebAppProtocolHandler.DOMAIN));
    }

}
