package com.valdaria.weme.web;

import android.net.Uri;
import android.webkit.WebView;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.web.protocol.AlertHandler;
import com.valdaria.weme.web.protocol.CheckAppInstalledHandler;
import com.valdaria.weme.web.protocol.CopyTextToClipboardHandler;
import com.valdaria.weme.web.protocol.LaunchAppHandler;
import com.valdaria.weme.web.protocol.LaunchMarketHandler;
import com.valdaria.weme.web.protocol.LogHandler;
import com.valdaria.weme.web.protocol.OpenBrowserHandler;
import com.valdaria.weme.web.protocol.ToastHandler;
import com.valdaria.weme.web.protocol.WebAppProtocolHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes web-app protocol URLs of the form scheme://Command?... to the handler registered for
 * that scheme and command.
 */
public class WebAppHandlerManager {

	private static final String TAG = "WebAppHandlerManager";

	/**
	 * Keys are compared exactly, so the scheme and command case in a URL must match the
	 * registration.
	 */
	private final Map<String, WebAppProtocolHandler> handlerMap = new HashMap<String, WebAppProtocolHandler>();

	public WebAppHandlerManager() {
		setWebAppProtocolHandler("weme", "Alert", new AlertHandler());
		setWebAppProtocolHandler("weme", "CheckAppInstalled", new CheckAppInstalledHandler());
		setWebAppProtocolHandler("weme", "CopyTextToClipboard", new CopyTextToClipboardHandler());
		setWebAppProtocolHandler("weme", "LaunchApp", new LaunchAppHandler());
		setWebAppProtocolHandler("weme", "LaunchMarket", new LaunchMarketHandler());
		setWebAppProtocolHandler("weme", "Log", new LogHandler());
		setWebAppProtocolHandler("weme", "OpenBrowser", new OpenBrowserHandler());
		setWebAppProtocolHandler("weme", "Toast", new ToastHandler());
	}

	/**
	 * Registers the handler for scheme://command, replacing any handler registered before.
	 */
	public void setWebAppProtocolHandler(String scheme, String command, WebAppProtocolHandler handler) {
		// Because a later call replaces the handler, callers can override the defaults after
		// construction.
		handlerMap.put(scheme + "://" + command, handler);
	}

	/**
	 * Returns false when no handler is registered for the URL. Otherwise the handler runs off the
	 * UI thread (a handler may block, as AlertHandler does) and the callback gets its result and
	 * script on the UI thread.
	 */
	public boolean handle(final WebView webView, String url, final WebAppHandlerCallback callback) {
		final Uri uri = Uri.parse(url);
		final WebAppProtocolHandler handler = handlerMap.get(uri.getScheme() + "://" + uri.getHost());
		if (handler == null) {
			return false;
		}

		WmLog.d(TAG, "handle: " + url);
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// The handler must return a ResponseData whose response is a String or null,
				// because the cast below runs on the UI thread.
				final ResponseData response = handler.handle(webView, uri);
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread, so the callback may call into the WebView, which
						// accepts calls only there.
						callback.onHandle(response.getResult(), (String) response.getResponse());
					}
				});
			}
		});
		// true means the URL was taken, even though its result comes later.
		return true;
	}

	public interface WebAppHandlerCallback {
		void onHandle(WmError result, String javascript);
	}
}
