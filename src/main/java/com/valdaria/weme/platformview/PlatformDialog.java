/*
 * Shows a full-screen translucent dialog around a WebView for general platform pages, with an
 * optional close button in the top bar. Back first walks back through the WebView's history and
 * cancels only when there is none left. Cancel and success both dismiss on the UI thread and give
 * the single-argument callback a success result, and cancelling also clears cookies. Errors report
 * a result with the code and description. Dismissal pauses and destroys the WebView and drops the
 * reference.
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

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmPlatformView;
import com.valdaria.weme.util.DisplayUtil;
import com.valdaria.weme.util.ResourceUtil;

import java.lang.reflect.InvocationTargetException;

class PlatformDialog extends Dialog {
  protected static final String DOMAIN = "PlatformViewDialog";
  private static final String TAG = "PlatformDialog";
  protected final Activity activity;
  protected final WmPlatformView.WmWebViewCallback callback;
  private final View mainView;
  /**
   * Not final because handleDismiss sets it to null after destroying it, so nothing may use it
   * after dismissal.
   */
  protected WebView webView;


  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected PlatformDialog(final Activity activity, boolean showCancelButton, final WmPlatformView.WmWebViewCallback callback) {
    super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    this.activity = activity;
    this.callback = callback;

    this.mainView = ResourceUtil.getLayout(activity, "wemesdk_dialog");
    this.webView = (WebView) mainView.findViewWithTag("wemesdk_dialog_webview");

    // Without the cancel button, the close view is set to GONE and leaves the layout. Back press
    // on an empty history then becomes the only way for the user to cancel.
    if (showCancelButton) {
      mainView.findViewWithTag("wemesdk_dialog_topbar_close_button").setOnClickListener(new View.OnClickListener() {
        // Close button click.
        @Override
        public void onClick(View v) {
          handleUserCanceled();
        }
      });
    } else {
      mainView.findViewWithTag("wemesdk_dialog_topbar_close_button").setVisibility(View.GONE);
    }

    android.view.Window window = getWindow();
    WindowManager.LayoutParams wl = window.getAttributes();
    wl.windowAnimations = android.R.style.Animation_Dialog;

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
    LinearLayout dialogView = (LinearLayout) mainView.findViewWithTag("wemesdk_dialog_view");
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dialogView.getLayoutParams();
    // A margin of three percent on each side. On a 1080x1920 screen that is 32 left and right
    // (32.4 cut down) and 57 top and bottom (57.6 cut down).
    int margin_left = (int) (device_width * 0.03);
    int margin_top = (int) (device_height * 0.03);
    int margin_right = (int) (device_width * 0.03);
    int margin_bottom = (int) (device_height * 0.03);
    WmLog.d(TAG, "View margin : " + margin_left + "x" + margin_top);
    lp.setMargins(margin_left, margin_top, margin_right, margin_bottom);
    dialogView.setLayoutParams(lp);

    setContentView(mainView);
  }

  @Override
  public void onBackPressed() {
    // Back is used for in-page navigation until the history is empty, and only then does the
    // dialog close.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      handleUserCanceled();
    }
  }

  protected void handleDismiss(DialogInterface dialog) {
    try {
      // WebView.onPause is called through reflection, and a lookup or call failure is ignored, so
      // destruction still goes ahead.
      Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
    } catch (ClassNotFoundException e1) {
      // Ignore
    } catch (NoSuchMethodException e2) {
      // Ignore
    } catch (IllegalAccessException e3) {
      // Ignore
    } catch (InvocationTargetException e4) {
      // Ignore
    }

    // Runs on every dismissal, including those from handleSuccess and handleError, so the WebView
    // is released whenever the dialog closes.
    webView.destroy();
    webView = null;
  }

  /**
   * Cancelling is reported as success, not as an error, after the cookie wipe.
   */
  protected void handleUserCanceled() {
    removeAllCookie();
    handleSuccess();
  }

  /**
   * Posted to the UI thread so callers on other threads can end the dialog; dismiss runs before
   * the callback.
   */
  protected void handleError(final int errorCode, final String desc) {
    WmLog.d(TAG, "handleError " + desc);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismiss();
        if (callback != null) {
          callback.onResponse(WmError.getResult(DOMAIN, errorCode, desc));
        }
      }
    });
  }

  protected void handleSuccess() {
    WmLog.d(TAG, "handleSuccess ");
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismiss();
        if (callback != null) {
          callback.onResponse(WmError.getSuccessResult(DOMAIN));
        }
      }
    });
  }

  /**
   * Clears every WebView cookie and pushes the removal out through CookieSyncManager.
   */
  private void removeAllCookie() {
    CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
    cookieSyncManager.sync();
  }
}
