/*
 * Provides the full-screen web login dialog that provider-specific subclasses build on. The
 * constructor inflates a layout by name and finds the web view and close button by view tag. It
 * routes the close button, a back press with no web history, and dismissal into overridable hooks.
 * Cancelling clears all WebView cookies before reporting WM_ERR_USER_CANCELED. Every error passed
 * to handleError dismisses the dialog and calls the login callback on the UI thread with null auth
 * data.
 */
package com.valdaria.weme.oauth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.util.DisplayUtil;
import com.valdaria.weme.util.ResourceUtil;

class LoginDialog extends Dialog {
    /**
     * Domain string passed to WmError for the results these dialogs report.
     */
    protected static final String DOMAIN = "OAuthLoginView";
    
    private static final String TAG = "LoginDialog";
    
    /**
     * Host activity, used for display size, UI-thread posting and CookieSyncManager setup.
     */
    protected final Activity activity;
    
    protected final WmOAuth.WmOAuthLoginCallback callback;
    private final View mainView;
    /**
     * Shared with subclasses, which load the provider's login page into it.
     */
    protected final WebView webView;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected LoginDialog(Activity activity, WmOAuth.WmOAuthLoginCallback callback) {
		// The translucent, no-title, full-screen theme lets the host show through the margins set
		// in onCreate.
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.activity = activity;

        this.callback = callback;
        
        mainView = ResourceUtil.getLayout(activity, "wemesdk_dialog");
        
        // web view
        webView = (WebView)mainView.findViewWithTag("wemesdk_dialog_webview");
        
        // close button
        View titleCloseButton = mainView.findViewWithTag("wemesdk_dialog_topbar_close_button");
        titleCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleUserCanceled();
            }
        });
        
        // use a software layer for API level 11 or higher
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The condition is true from API 11 (HONEYCOMB) onward, where setLayerType exists, and
            // the @TargetApi annotation covers this call.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // set animation
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.windowAnimations = android.R.style.Animation_Dialog;
        
        // dismiss callback
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handleDismiss(dialog);
            }
        });
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // view param
        int height = DisplayUtil.getDisplayHeight(activity);
        int width = DisplayUtil.getDisplayWidth(activity);
        
        WmLog.d(TAG, "View Size : " + width + "x" + height);
        
        // root layout
        LinearLayout dialogView = (LinearLayout)mainView.findViewWithTag("wemesdk_dialog_view");
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)dialogView.getLayoutParams();
        // Each side gets 3 percent of the display dimension, truncated. On a 1080x1920 display
        // that is 32 px left and right and 57 px top and bottom.
        int marginLeft = (int)(width * 0.03);
        int marginTop = (int)(height * 0.03);
        int marginRight = (int)(width * 0.03);
        int marginBottom = (int)(height * 0.03);
        
        WmLog.d(TAG, "View margin : " + marginLeft + "x" + marginTop);
        
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        dialogView.setLayoutParams(params);

        setContentView(mainView);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web history and cancels the login only when there is no earlier
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            handleUserCanceled();
        }
    }

    /**
     * Hook run on every dismissal. It does nothing here.
     */
    protected void handleDismiss(DialogInterface dialog) {
    }

    /**
     * Cookies are cleared first so that a later login starts without this session's cookies.
     */
    protected void handleUserCanceled() {
        removeAllCookie();

        handleError(WmErrorCode.WM_ERR_USER_CANCELED, null);
    }

    protected void handleError(final int errorCode, final String desc) {
        // Posted to the UI thread because callers include worker threads, as in NaverLoginDialog.
        // The dialog is dismissed before the callback runs, and a null callback only skips the
        // notification.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
                
                if (callback != null) {
                    callback.onLogin(WmError.getResult(DOMAIN, errorCode, desc), null);
                }
            }
        });
    }

    private void removeAllCookie() {
        // createInstance must come before CookieSyncManager.getInstance, which throws if no
        // instance exists. sync then flushes the removal.
        CookieSyncManager.createInstance(activity);
        
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        
        CookieSyncManager.getInstance().sync();
    }
}
