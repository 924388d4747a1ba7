/*
 * Shows a full-screen translucent dialog whose WebView loads the device-change page, with device
 * and environment details added as query parameters. When the page redirects to the custom return
 * URL, the dialog turns that redirect into one callback result. The constructor inflates the
 * layout, wires the close button and attaches the URL-intercepting container. onCreate sets 3%
 * margins on the content and then loads the page. The close button, back with no history and the
 * return redirect all go through setResult, which dismisses the dialog and calls the callback on
 * the UI thread.
 */
package com.valdaria.weme.auth.device;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmDeviceAuth;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.util.DeviceUtil;
import com.valdaria.weme.util.DisplayUtil;
import com.valdaria.weme.util.LocaleUtil;
import com.valdaria.weme.util.ResourceUtil;
import com.valdaria.weme.util.StringUtil;
import com.valdaria.weme.util.TelephonyUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.util.LinkedHashMap;
import java.util.Map;

class DeviceChangeDialog extends Dialog {
    /**
     * Sent to the page as "returnurl"; the page reports its outcome by navigating here, and the
     * interception matches by prefix so query parameters can follow.
     */
    private static final String RETURN_URL = "weme://returnurl";
    private static final String DOMAIN = "DeviceAuthDialog";
    private static final String TAG = "DeviceAuthDialog";

    private final Activity activity;
    private final WebView webView;
    private final View mainView;
    private final WmDeviceAuth.WmDeviceChangeRequestCallback callback;
    private final String deviceId;
    private final String deviceAuthUrl;

    DeviceChangeDialog(Activity activity, String deviceId, String deviceAuthUrl, WmDeviceAuth.WmDeviceChangeRequestCallback callback) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.deviceId = deviceId;
        this.deviceAuthUrl = deviceAuthUrl;
        this.callback = callback;
        this.mainView = ResourceUtil.getLayout(activity, "wemesdk_dialog");

        // Views are found by tag, so the "wemesdk_dialog" layout must carry these exact tags.
        this.webView = (WebView)mainView.findViewWithTag("wemesdk_dialog_webview");

        final View closeButton = this.mainView.findViewWithTag("wemesdk_dialog_topbar_close_button");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUserCanceled();
            }
        });

        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog; 

        // The instance is not kept; its shouldOverrideUrlLoading override below is what catches
        // RETURN_URL.
        new WebViewContainerImpl(activity, this.webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Margins are truncated to whole pixels, e.g. a 1080x1920 display gives 32 px left and
        // right and 57 px top and bottom.
        double margin_percentage = 0.03;
        int height = DisplayUtil.getDisplayHeight(this.activity);
        int width = DisplayUtil.getDisplayWidth(this.activity);
        
        WmLog.d(TAG, "View Size : " + width + "x" + height);
        LinearLayout view = (LinearLayout) mainView.findViewWithTag("wemesdk_dialog_view");
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        
        int left_margin = (int)(width * margin_percentage);
        int top_margin = (int)(height * margin_percentage);
        int right_margin = (int)(width * margin_percentage);
        int bottom_margin = (int)(height * margin_percentage);
        WmLog.d(TAG, "View margin : " + left_margin + "x" + top_margin);
        
        lp.setMargins(left_margin, top_margin, right_margin, bottom_margin);
        view.setLayoutParams(lp);
        
        // Margins are applied before the view is set as content, and the page loads only after the
        // WebView is in the window.
        setContentView(mainView);
        
        loadPage();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and cancels only when there is nothing left to go
        // back to.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            handleUserCanceled();
        }
    }

    /**
     * A cancellation carries WM_ERR_USER_CANCELED and no auth data.
     */
    private void handleUserCanceled() {
        setResult(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_USER_CANCELED), null);
    }

    private void setResult(final WmError result, final WmAuthData authData) {
        WmLog.d(DOMAIN, "setResult: " + result + " : " + authData);
        // Posted to the UI thread so dismiss and the callback run there whatever thread reported
        // the result; with a null callback the dialog is only dismissed.
        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (callback != null) {
                    callback.onRequestDeviceChange(result, authData);
                }
            }
        });
    }

    private void loadPage() {
        String url = this.deviceAuthUrl;
        
        // LinkedHashMap keeps insertion order, so the query parameters appear in the order they
        // are put.
        Map<String, String> paramMap = new LinkedHashMap<String, String>(); 
        paramMap.put("game_id", WmCore.getInstance().getConfiguration().getGameCode());
        paramMap.put("device_id", this.deviceId);
        
        // Stays null when WmCore holds no auth data.
        String seq = null;
        WmAuthData auth = WmCore.getInstance().getAuthData();
        if(auth != null){
            seq = auth.getAuthData("deviceSeq");
        }
        paramMap.put("device_seq", seq);
        paramMap.put("telcorp", TelephonyUtil.getNetworkOperatorName(this.activity));
        paramMap.put("model", DeviceUtil.getDeviceModel());
        paramMap.put("os", SdkManager.getOSName());
        paramMap.put("osver", WmSystem.getOSVersion());
        paramMap.put("country", LocaleUtil.getCountry(this.activity));
        paramMap.put("returnurl", DeviceChangeDialog.RETURN_URL);
        url = StringUtil.makeRequestUrl(url, paramMap);
        WmLog.d(TAG, "loadPage: " + url);
        this.webView.loadUrl(url);
    }

    private class WebViewContainerImpl extends WebViewContainer {

        public WebViewContainerImpl(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @Override
        protected boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bIntercepted = false;
            WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);
            // returnurl => weme://returnurl
            if (url.startsWith(DeviceChangeDialog.RETURN_URL)) {
                bIntercepted = true;
                final Uri parsed_url = Uri.parse(url);

                String result = parsed_url.getQueryParameter("result");
                // The check ignores case, so "TRUE" also passes; a missing result parameter is
                // null and falls to the auth-failure branch, with the full URL as detail.
                if (Boolean.TRUE.toString().equalsIgnoreCase(result)) {
                    String deviceSeq = null;

                    String type = null;

                    // Stored auth data is cleared as soon as the page reports success, before
                    // device_seq is checked, so an empty sequence still leaves it cleared.
                    AuthService.clearPreferenceAuthData();
                    
                    deviceSeq = parsed_url.getQueryParameter("device_seq");
                    WmLog.d(TAG, "deviceSeq: " + deviceSeq);

                    // The type is read and logged but does not go into the result.
                    type = parsed_url.getQueryParameter("type");
                    WmLog.d(TAG, "type: " + type);

                    if (TextUtils.isEmpty(deviceSeq)) {
                        setResult(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE, url), null);
                    } else {
                        // The success data pairs this dialog's device ID with the sequence the
                        // page returned.
                        WmAuthData data = WmAuthData.createAuthData("device");
                        data.putAuthData("deviceId", DeviceChangeDialog.this.deviceId);
                        data.putAuthData("deviceSeq", deviceSeq);
                        setResult(WmError.getSuccessResult(DOMAIN), data);
                    }
                } else {
                    setResult(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE, url), null);
                }
            }

            // Any URL other than the return URL is handed to the base container.
            if (!bIntercepted) {
                bIntercepted = super.shouldOverrideUrlLoading(view, url);
            }
            return bIntercepted;
        }
    }
}
