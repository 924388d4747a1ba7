/*
 * Shows a full-screen translucent dialog that holds a WebView for an agreement page, and a
 * subclass decides what the WebView loads. The constructor inflates the layout and finds the
 * WebView by tag. onCreate sizes the inner panel from the screen size and the gate policy's
 * agreement type. handleSuccess and handleError both move to the UI thread, dismiss, then give the
 * optional callback a success flag and a result tagged with DOMAIN.
 */
package com.valdaria.weme.platformview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmPlatformView;
import com.valdaria.weme.gate.info.WmGatePolicyList;
import com.valdaria.weme.util.DisplayUtil;
import com.valdaria.weme.util.ResourceUtil;

class AgreementDialog extends Dialog {
  protected static final String DOMAIN = "PlatformViewDialog";
  private static final String TAG = "PlatformDialog";
  /**
   * The owning activity, used for the layout lookup, the screen size, cookie sync and posting to
   * the UI thread.
   */
  protected final Activity activity;
  protected final WmPlatformView.WmAgreementCallback callback;

  private final View mainView;
  protected final WebView webView;


  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected AgreementDialog(final Activity activity, boolean showCancelButton, final WmPlatformView.WmAgreementCallback callback) {
    super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    this.activity = activity;
    this.callback = callback;

    // Views are found by tag, not by id, so the layout resource must carry these exact tags.
    this.mainView = ResourceUtil.getLayout(activity, "wemesdk_agreement_dialog");
    this.webView = (WebView) mainView.findViewWithTag("wemesdk_agreement_dialog_webview");

    // The software layer type exists only from HONEYCOMB, so the call is guarded by a version
    // check.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      // HONEYCOMB and above
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    android.view.Window window = getWindow();
    WindowManager.LayoutParams wl = window.getAttributes();
    wl.windowAnimations = android.R.style.Animation_Dialog;

    // Every dismissal goes through handleDismiss, which subclasses can override; in this class it
    // does nothing.
    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        handleDismiss(dialog);
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int device_height = DisplayUtil.getDisplayHeight(activity);
    int device_width = DisplayUtil.getDisplayWidth(activity);
    WmLog.d(TAG, "View Size : " + device_width + "x" + device_height);
    LinearLayout dialogView = (LinearLayout) mainView.findViewWithTag("wemesdk_agreement_dialog_view");
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialogView.getLayoutParams();
    // Each margin defaults to a tenth of its screen dimension. On a 1080x1920 screen that gives
    // 108 left and right and 192 top and bottom.
    int margin_left = (int) (device_width * 0.1);
    int margin_right = (int) (device_width * 0.1);
    int margin_top = (int) (device_height * 0.1);
    int margin_bottom = (int) (device_height * 0.1);

    WmGatePolicyList policyList = WmCore.getInstance().getGateInfo().getPolicyList();
    // A missing policy list counts as not simple, and the type is matched without regard to case.
    final boolean isSimpleAgreeType = policyList != null && policyList.getAgreeUrlType().equalsIgnoreCase("simple");
    if (isSimpleAgreeType) {
      // Simple agreements get a shorter panel: 1920 * 0.23 = 441.6, which is cut down to 441
      // pixels top and bottom.
      margin_top = (int) (device_height * 0.23);
      margin_bottom = (int) (device_height * 0.23);
    }

    WmLog.d(TAG, "View margin : " + margin_left + "x" + margin_top);
    lp.setMargins(margin_left, margin_top, margin_right, margin_bottom);
    dialogView.setLayoutParams(lp);

    setContentView(mainView);
  }

  /**
   * Back does nothing, so the dialog closes only through the success, error or cancel paths.
   */
  @Override
  public void onBackPressed() {
  }

  protected void handleDismiss(DialogInterface dialog) {}

  /**
   * Cancelling first wipes the WebView cookies, then reports WM_ERR_USER_CANCELED with no
   * description.
   */
  protected void handleUserCanceled() {
    removeAllCookie();
    handleError(WmErrorCode.WM_ERR_USER_CANCELED, null);
  }

  protected void handleSuccess() {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismiss();
        if (callback != null) {
          callback.onResponse(true, WmError.getSuccessResult(DOMAIN));
        }
      }
    });
  }

  protected void handleError(final int errorCode, final String desc) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismiss();
        if (callback != null) {
          callback.onResponse(false, WmError.getResult(DOMAIN, errorCode, desc));
        }
      }
    });
  }

  /**
   * Clears all cookies and pushes the change out through CookieSyncManager, which is created
   * before sync is called.
   */
  private void removeAllCookie() {
    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
    cookieSyncManager.sync();
  }
}
