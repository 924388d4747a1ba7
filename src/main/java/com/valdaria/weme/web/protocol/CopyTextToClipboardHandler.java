/*
 * Copies the text query parameter to the device clipboard through DeviceUtil, passing the same
 * string for both of its text arguments, and reports success unless that call throws.
 */
package com.valdaria.weme.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.util.DeviceUtil;

public class CopyTextToClipboardHandler extends WebAppProtocolHandler {

    @Override
    protected ResponseData handleInternal(WebView webView, Uri uri) {
        String copyText = uri.getQueryParameter("text");

        DeviceUtil.setClipboardText(webView.getContext(), copyText, copyText);

        return new ResponseData(WmError.getSuccessResult(WebAppProtocolHandler.DOMAIN));
    }

}
