/*
 * Wraps an Android WebView with fixed settings and installs two inner clients that forward each
 * WebView and Chrome callback to a same-named, overridable no-op method on the container, so
 * subclasses change behaviour by overriding those methods instead of writing clients. URL loads
 * pass through shouldOverrideUrlLoading, which offers the URL first to the web-app handler manager
 * and then to external viewers for mailto, tel, geo and market links. Page file uploads start in
 * openFileChooser, which stores the page's callback, and the hosting activity must forward its
 * onActivityResult here so that callback receives the picked Uri.
 */
package com.valdaria.weme.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.util.AppUtil;

public class WebViewContainer {

	private static final String TAG = "WebViewContainer";

    protected final static String BLANK_PAGE = "about:blank";
    
	/**
	 * Marks the chooser launched by openFileChooser so onActivityResult can tell its result apart;
	 * results with any other request code are ignored here.
	 */
	private static final int FILECHOOSER_REQ_CODE = 128951;

	protected final Activity activity;
	protected final WebView webView;
	protected final WebSettings webSettings;
	
	protected final WebViewClient webViewClient;
	protected final WebChromeClientImpl webChromeClient;
	protected final WebAppHandlerManager webAppHandlerManager;
	
	/**
	 * Pending upload callback: set by openFileChooser, answered and cleared by onActivityResult;
	 * at most one is held, and a newer chooser request replaces it.
	 */
	protected ValueCallback<Uri> uploadMessage = null;
    
	@SuppressLint("SetJavaScriptEnabled")
	public WebViewContainer(Activity activity) {
		this(activity, new WebView(activity));
	}
	
	/**
	 * Applies all settings and installs both clients once; the client fields are final, so the
	 * same instances serve the view for the container's whole life.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebViewContainer(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;

		webSettings = webView.getSettings();
		// Together with the wide viewport set below, the 1 percent initial scale makes the page
		// open at the view's smallest zoom.
		webView.setInitialScale(1);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setVerticalScrollbarOverlay(true);
		// With multiple windows enabled, window-opening requests from pages reach onCreateWindow,
		// whose default here returns false.
		webView.getSettings().setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setBuiltInZoomControls(false);
	    webSettings.setUseWideViewPort(true);
        webView.requestFocusFromTouch();
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // The clients are inner classes, so every callback they receive ends up in this
        // container's hook methods.
        webViewClient = new WebViewClientImpl();
		webChromeClient = new WebChromeClientImpl();
		webAppHandlerManager = new WebAppHandlerManager();
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		
		Log.d(TAG, "START");
		
	    // Creates the cookie sync manager before any cookie work; removeAllCookies repeats this so
	    // it also works on its own.
	    CookieSyncManager.createInstance(activity);
	}
	
	/**
	 * Every override is final and only forwards, apart from the extra steps in form resubmission,
	 * page finish, page start and URL override; customisation therefore belongs in the container's
	 * hooks.
	 */
	private class WebViewClientImpl extends WebViewClient {
		
		/**
		 * Last URL offered to shouldOverrideUrlLoading, so onPageStarted on older platforms does
		 * not ask the container a second time about the same URL.
		 */
		private String shouldOverrideUrl;
		
		@Override
		public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

			WebViewContainer.this.doUpdateVisitedHistory(view, url, isReload);
		}
		
		@Override
		public final void onFormResubmission(WebView view, Message dontResend, Message resend) {

			// The form is always resent before the hook runs, so the hook is told about a
			// resubmission that has already been chosen.
			resend.sendToTarget();
			
			WebViewContainer.this.onFormResubmission(view, dontResend, resend);
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {

			WebViewContainer.this.onLoadResource(view, url);
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			
			// Any finished page makes the view visible, so callers may hide the view while the
			// first page loads.
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
			
			WebViewContainer.this.onPageFinished(view, url);
		}
		
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {

			// On platforms before Ice Cream Sandwich, a started load whose URL did not pass
			// through shouldOverrideUrlLoading is checked here. For example, if "tel:555" was
			// already offered there, it is not checked again; an unseen URL that the container
			// claims is stopped.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!url.equals(shouldOverrideUrl)) {
					boolean isShouldOverrideUrl = WebViewContainer.this.shouldOverrideUrlLoading(view, url);
					if (isShouldOverrideUrl) {
						// Forgetting the remembered URL means a later start of the same URL is
						// checked again.
						shouldOverrideUrl = null;
						view.stopLoading();
					}
				}
			}

			WebViewContainer.this.onPageStarted(view, url, favicon);
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			WebViewContainer.this.onReceivedError(view, errorCode, description, failingUrl);
		}
	 
		@Override
		public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

			WebViewContainer.this.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
		
		@Override
		public final void onReceivedLoginRequest(WebView view, String realm, String account, String args) {

			WebViewContainer.this.onReceivedLoginRequest(view, realm, account, args);
		}
		
		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

			WebViewContainer.this.onReceivedSslError(view, handler, error);
		}
		
		@Override
		public final void onScaleChanged(WebView view, float oldScale, float newScale) {

			WebViewContainer.this.onScaleChanged(view, oldScale, newScale);
		}
		
		@Override
		public final void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {

			WebViewContainer.this.onTooManyRedirects(view, cancelMsg, continueMsg);
		}
		
		@Override
		public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {

			WebViewContainer.this.onUnhandledKeyEvent(view, event);
		}
		
		@Override
		public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

			return WebViewContainer.this.shouldOverrideKeyEvent(view, event);
		}
	
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Recorded before delegating so onPageStarted can recognise this URL even if the hook
			// throws.
			shouldOverrideUrl = url;
			return WebViewContainer.this.shouldOverrideUrlLoading(view, url);
		}
	}
	
	/**
	 * Forwards Chrome callbacks like the WebView client, and as a media completion listener
	 * releases any player that reports completion to it.
	 */
	private class WebChromeClientImpl extends WebChromeClient implements MediaPlayer.OnCompletionListener {
	
		@Override
		public final void onCloseWindow(WebView window) {

			WebViewContainer.this.onCloseWindow(window);
		}
		
		@Override
		public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			
			return WebViewContainer.this.onConsoleMessage(consoleMessage);
		}

		@Override
		public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			
			return WebViewContainer.this.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			WebViewContainer.this.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
		}

		@Override
		public final void onGeolocationPermissionsHidePrompt() {
			
			WebViewContainer.this.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			
			WebViewContainer.this.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			
			return WebViewContainer.this.onJsAlert(view, url, message, result);
		}

		@Override
		public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			
			return WebViewContainer.this.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			
			return WebViewContainer.this.onJsConfirm(view, url, message, result);
		}

		@Override
		public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			
			return WebViewContainer.this.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public final boolean onJsTimeout() {
			
			return WebViewContainer.this.onJsTimeout();
		}

		@Override
		public final void onProgressChanged(WebView view, int newProgress) {
	
			WebViewContainer.this.onProgressChanged(view, newProgress);
		}
	
		@Override
		public final void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

			WebViewContainer.this.onReachedMaxAppCacheSize(spaceNeeded, totalUsedQuota, quotaUpdater);
		}
		
		@Override
		public final void onReceivedIcon(WebView view, Bitmap icon) {

			WebViewContainer.this.onReceivedIcon(view, icon);
		}
		
		@Override
		public final void onReceivedTitle(WebView view, String title) {
	
			WebViewContainer.this.onReceivedTitle(view, title);
		}
		
		@Override
		public final void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {

			WebViewContainer.this.onReceivedTouchIconUrl(view, url, precomposed);
		}

		@Override
		public final void onCompletion(MediaPlayer mp) {
			Log.d(TAG, "onCompletion");
			mp.release();
		}

		@Override
		public final void onRequestFocus(WebView view) {

			WebViewContainer.this.onRequestFocus(view);
		}
		
		@Override
		public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

			WebViewContainer.this.onShowCustomView(view, callback);
		}
		
		@Override
		public final void onHideCustomView() {

			WebViewContainer.this.onHideCustomView();
		}
		
	    /**
	     * None of the three chooser overloads overrides a public WebChromeClient method; each
	     * drops the accept type and capture hints and forwards only the callback.
	     */
	    public void openFileChooser( ValueCallback<Uri> uploadMsg ){

	    	WebViewContainer.this.openFileChooser(uploadMsg);
	    }
	       
	    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ){

	    	WebViewContainer.this.openFileChooser(uploadMsg);
	    }
	       
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){

        	WebViewContainer.this.openFileChooser(uploadMsg);
	    }

	}
	
	public WebView getWebView() { return webView; }
	
	/**
	 * Must be called from the hosting activity's onActivityResult, or a pending upload callback is
	 * never answered.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		WmLog.d(TAG, "onActivityResult: " + requestCode  + " : " + resultCode);
		
		if (requestCode == FILECHOOSER_REQ_CODE) {
			if (null != uploadMessage) {
				// A cancelled pick or a missing intent still answers the callback, with null, so
				// the page's upload request does not stay open.
				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
				uploadMessage.onReceiveValue(result);
				// Cleared so a second result with the same request code finds no callback and is
				// ignored.
				uploadMessage = null;
			}
		}
	}
	
    /**
     * Returns true once the URL has been handed to an external viewer. Matching is by
     * case-sensitive prefix: "geo:0,0?q=cafe" matches, but "geo:37.4,-122.1" does not and returns
     * false, so the WebView loads it itself; "market" matches any URL starting with those letters.
     */
    private boolean handleCustomScheme(String url) {
    	
    	boolean isHandled = true;
    	
        if (url.startsWith("mailto:") ) {
        	AppUtil.launchViewer(activity, url);
        	
        } else if ( url.startsWith("tel:") ) {           	
        	AppUtil.launchViewer(activity, url);
        	
        } else if (url.startsWith("geo:0,0?q=")) {
        	AppUtil.launchViewer(activity, url);
        	
        } else if (url.startsWith("market")) {
    		AppUtil.launchViewer(activity, url);
        	
        } else {
        	isHandled = false;
        	
        }
            
        return isHandled;
    }
	
    /**
     * Returns the manager's verdict. When its callback supplies JavaScript, that string is loaded
     * as a URL into the view that made the request.
     */
    private boolean handleWebAppProtocol(final WebView view, String url) {
    	
    	WmLog.d(TAG, "handleWebAppProtocol: " + url);
    	
    	return webAppHandlerManager.handle(webView, url, new WebAppHandlerManager.WebAppHandlerCallback() {
			
			@Override
			public void onHandle(WmError result, String javascript) {

				WmLog.d(TAG, "[onHandle] result: " + result);
				WmLog.d(TAG, "[onHandle] javascript: " + javascript);
				
				if (javascript != null) {
					view.loadUrl(javascript);
				}
			}
		});
    }

	/**
	 * The hooks below do nothing by default and are called only by the inner clients; the boolean
	 * ones return false, which tells the WebView to apply its own default handling.
	 */
	protected void doUpdateVisitedHistory(WebView view, final String url, final boolean isReload) {}

	protected void onFormResubmission(WebView view, Message dontResend, Message resend) {}

	protected void onLoadResource(WebView view, String url) {}

	protected void onPageFinished(WebView view, String url) {}

	protected void onPageStarted(WebView view, String url, Bitmap favicon) {}

	protected void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}

	protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {}

	protected void onReceivedLoginRequest(WebView view, String realm, String account, String args) {}

	protected void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {}

	protected void onScaleChanged(WebView view, float oldScale, float newScale) {}

	protected void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {}

	protected void onUnhandledKeyEvent(WebView view, KeyEvent event) {}

	protected boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) { return false; }

	/**
	 * Order matters: a null view or URL counts as handled so nothing loads; the web-app protocol
	 * is tried before the custom schemes, and false lets the WebView load the URL itself. For
	 * "tel:555", if the manager declines, handleCustomScheme launches a viewer and returns true.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		if (view == null || url == null || handleWebAppProtocol(view, url))
			return true;

		return handleCustomScheme(url);
	}
	
	/**
	 * The Chrome client does not override these lookups, so they return WebChromeClient's
	 * inherited results.
	 */
	protected final Bitmap getDefaultVideoPoster() {

		Log.d(TAG, "getDefaultVideoPoster");
		
		return webChromeClient.getDefaultVideoPoster();
	}

	protected View getVideoLoadingProgressView() {
	
		return webChromeClient.getVideoLoadingProgressView();
	}

	protected final void getVisitedHistory(ValueCallback<String[]> callback) {

		webChromeClient.getVisitedHistory(callback);
	}
	
	protected void onCloseWindow(WebView window) {}

	protected boolean onConsoleMessage(ConsoleMessage consoleMessage) { return false; }

	protected boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) { return false; }

	protected void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {}

	protected void onGeolocationPermissionsHidePrompt() {}

	protected void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {}

	protected boolean onJsAlert(WebView view, String url, String message, JsResult result) { return false; }

	protected boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) { return false; }

	protected boolean onJsConfirm(WebView view, String url, String message, JsResult result) { return false; }

	protected boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) { return false; }

	protected boolean onJsTimeout() { return false; }

	protected void onProgressChanged(WebView view, int newProgress) {}

	protected void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {}

	protected void onReceivedIcon(WebView view, Bitmap icon) {}

	protected void onReceivedTitle(WebView view, String title) {}

	protected void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {}

	protected void onRequestFocus(WebView view) {}

	protected void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {}

	protected void onHideCustomView() {}

    /**
     * Opens a chooser for any openable content type; the picked Uri comes back through
     * onActivityResult under FILECHOOSER_REQ_CODE.
     */
    protected void openFileChooser( ValueCallback<Uri> uploadMsg ) {
    	
		WmLog.d(TAG, "openFileChooser");
    	
    	uploadMessage = uploadMsg;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		activity.startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_REQ_CODE );
    }
        

	/**
	 * Makes sure the sync manager exists before clearing every cookie held by the shared
	 * CookieManager.
	 */
	protected final void removeAllCookies() {
		
	    CookieSyncManager.createInstance(activity); 
	    CookieManager cookieManager = CookieManager.getInstance();
	    cookieManager.removeAllCookie();
	}
}
