/*
 * Base for web app protocol handlers: handle runs a subclass's handleInternal, passes the raw
 * response to every registered listener, then wraps the result in a JavaScript callback URL when
 * the request names a callback parameter. The listener list is static and shared by all handlers,
 * and handle, add and remove all synchronize on that list. Any exception from a subclass or from
 * building the callback is converted into an invalid-parameter result.
 */
package com.valdaria.weme.web.protocol;

import android.net.Uri;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class WebAppProtocolHandler {

    private static final String TAG = "WebAppProtocolHandler";
    protected static final String DOMAIN = "WebAppProtocol";
    private static final List<WebAppProtocolHandleListener> listenerList = new ArrayList<WebAppProtocolHandleListener>();

    protected abstract ResponseData handleInternal(WebView webView, Uri uri);

    /**
     * Returns the subclass's result paired with the callback script, or with null when no callback
     * parameter was given; if handleInternal throws, no listener runs and no script is returned.
     */
    public final ResponseData handle(WebView webView, Uri uri) {
        try {
            ResponseData response = handleInternal(webView, uri);
            synchronized (listenerList) {
                for (WebAppProtocolHandleListener listener : listenerList) {
                    listener.onHandle(response);
                }
            }

            String javaScript = null;

            String callbackFunction = uri.getQueryParameter("callback");

            if (callbackFunction != null) {
                // Builds "javascript:callback(code[,response...])"
                StringBuilder sb = new StringBuilder();
                sb.append("javascript:").append(callbackFunction);
                sb.append("(").append(response.getResult().getCode());

                Object responseResult = response.getResponse();

                if (responseResult != null) {
                    // String arrays become quoted, encoded arguments, so a callback cb with
                    // response {"a","b"} gives javascript:cb(code,"a","b"). A plain String is
                    // appended raw, so it must already be a valid JavaScript expression, such as
                    // the "[true,false]" list or an alert index.
                    if (responseResult instanceof String[]) {
                        for (String result : (String[])responseResult) {
                            sb.append(",").append("\"").append(StringUtil.getDefaultEncodingString(result)).append("\"");
                        }
                    } else if (responseResult instanceof String) {
                        sb.append(",").append(responseResult);
                    } else {
                        sb.append(",").append(responseResult.toString());
                    }
                }
                sb.append(")");

                javaScript = sb.toString();
            } else {
                WmLog.d(TAG, "callback function is not exist");
            }

            WmLog.d(TAG, "return javaScript: "+javaScript);

            return new ResponseData(response.getResult(), javaScript);
        } catch (Exception e) {
            WmLog.e(TAG, e.toString(), e);
            return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER));
        }
    }


    public static void addWebAppProtocolHandleListener(WebAppProtocolHandleListener listener) {
        synchronized (listenerList) {
            listenerList.add(listener);
        }
    }

    public static void removeWebAppProtocolHandleListener(WebAppProtocolHandleListener listener) {
        synchronized (listenerList) {
            listenerList.remove(listener);
        }
    }

    public interface WebAppProtocolHandleListener {
        void onHandle(ResponseData responseData);
    }

}
