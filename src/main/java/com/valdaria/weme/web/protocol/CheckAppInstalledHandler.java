/*
 * Reports, for each of numOfApps URL schemes read from urlScheme1 through urlSchemeN, whether
 * AppUtil finds an installed app, as a bracketed, comma-separated list of booleans.
 */
package com.valdaria.weme.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.util.AppUtil;

public class CheckAppInstalledHandler extends WebAppProtocolHandler {

    @Override
    protected ResponseData handleInternal(WebView webView, Uri uri) {
        int numOfApps = Integer.parseInt(uri.getQueryParameter("numOfApps"));

        StringBuilder responseParam = new StringBuilder();
        responseParam.append("[");

        // For numOfApps 2 with only the first app installed, the result is "[true,false]"; a count
        // of zero yields "[]".
        for(int index = 0; index < numOfApps; index++) {
            String urlScheme = uri.getQueryParameter("urlScheme"+(index+1));
            boolean appInstalled = AppUtil.isInstalled(webView.getContext(), urlScheme);

            if (index > 0) responseParam.append(",");
            responseParam.append(Boolean.toString(appInstalled));
        }

        responseParam.append("]");

        return new ResponseData(WmError.getSuccessResult(WebAppProtocolHandler.DOMAIN), responseParam.toString());
    }

}
