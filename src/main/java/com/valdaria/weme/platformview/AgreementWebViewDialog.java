/*
 * Loads the gate policy's agreement URL in the inherited WebView and watches navigation for a
 * fixed return URL that marks acceptance. When that URL is reached, the dialog records the
 * agreement, saves the push choices from the URL's query and reports success. If no agreement URL
 * is set, the dialog never shows and reports WM_ERR_NOT_SUPPORTED with the server zone name.
 */
package com.valdaria.weme.platformview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmPlatformView;
import com.valdaria.weme.gate.info.WmGatePolicyList;
import com.valdaria.weme.service.PushService;
import com.valdaria.weme.web.WebViewContainer;

public class AgreementWebViewDialog extends AgreementDialog {
  private static final String RETURN_URL = "http://www.sdk-return.example/callback/";
  private static final String TAG = "AgreementWebViewDialog";
  private String requestUrl;


  public AgreementWebViewDialog(Activity activity, boolean showCancelButton, WmPlatformView.WmAgreementCallback callback) {
    super(activity, showCancelButton, callback);
    WmLog.d(TAG, "AgreementWebViewDialog");
    setOwnerActivity(activity);

    String requestWebUrl = getTermsAndConditionsViewUrl();

    // A null or empty URL takes the error path, and so does the empty string returned when the
    // policy list is missing.
    if (TextUtils.isEmpty(requestWebUrl)) {
      super.handleError(WmErrorCode.WM_ERR_NOT_SUPPORTED, "not supported serverzone : "
          + WmCore.getInstance().getConfiguration().getServerZone().getName());
    } else {
      // Gives the page RETURN_URL as the returnurl parameter, appended as is. The navigation hook
      // below treats any URL that starts with it as acceptance.
      requestUrl = requestWebUrl + "?" + "returnurl=" + RETURN_URL;

      new PlatformWebViewContainer(activity, webView);

      // requestUrl must be set before show, because showing runs onCreate, which loads it.
      show();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WmLog.d(TAG, "onCreate");
    requestWebView();
  }

  private void requestWebView() {
    webView.loadUrl(requestUrl);
  }

  private static String getTermsAndConditionsViewUrl() {
    final WmGatePolicyList policyList = WmCore.getInstance().getGateInfo().getPolicyList();
    return policyList == null ? "" : policyList.getAgreeUrl();
  }

  private class PlatformWebViewContainer extends WebViewContainer {
    public PlatformWebViewContainer(Activity activity, WebView webView) {
      super(activity, webView);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
      WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);
      boolean isFinish = false;
      // This is a prefix match, so a return URL followed by query parameters still counts.
      if (url.startsWith(RETURN_URL)) {
        WmPlatformView.setAgreement(true);
        setSharedPreferencesAllowPushSettings(url);
        AgreementWebViewDialog.this.handleSuccess();
        isFinish = true;
      } else {
        isFinish = super.shouldOverrideUrlLoading(view, url);
      }

      return isFinish;
    }

    private void setSharedPreferencesAllowPushSettings(String callBackUrl) {
      // Each flag starts true, and only an explicit N in any case turns it off; a missing
      // parameter leaves it on. For example, atNightYn=n&advertisementYn=Y gives at-night false
      // and advertisement true. allowPush is never cleared.
      boolean allowPush = true;
      boolean allowPushAtNight = true;
      boolean allowPushAdvertisement = true;

      Uri webUri = Uri.parse(callBackUrl);

      if ("N".equalsIgnoreCase(webUri.getQueryParameter("atNightYn"))) {
        allowPushAtNight = false;
      }

      if ("N".equalsIgnoreCase(webUri.getQueryParameter("advertisementYn"))) {
        allowPushAdvertisement = false;
      }

      WmLog.d(TAG, "[setSharedPreferencesAllowPushSettings]" //
          + " allowPushAtNight : " + allowPushAtNight //
          + " allowPushAdvertisement : " + allowPushAdvertisement);

      PushService.setSharedPreferencesAllowPushSettings(allowPush, allowPushAtNight, allowPushAdvertisement);
      // Mark the settings as not yet sent to the server
      PushService.setSucceedInSettingAllowPushToServer(false);
    }
  }
}
