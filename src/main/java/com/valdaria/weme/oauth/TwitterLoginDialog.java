/*
 * Runs a three-legged OAuth 1.0a login to Twitter inside the dialog's web view. onCreate builds
 * the OAuth service, then fetches a request token on a pool thread and loads the authorization
 * page on the UI thread. The nested container watches navigation. When the page redirects to the
 * callback URL, it takes the verifier and exchanges it, together with the stored request token,
 * for an access token on another pool thread. service and requestToken are shared between these
 * steps, so the exchange relies on the request token having been fetched first. Success dismisses
 * the dialog and hands the token, secret and user id to the login callback; every failure goes to
 * handleError.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.oauth.org.scribe.builder.ServiceBuilder;
import com.valdaria.weme.oauth.org.scribe.builder.api.TwitterApi;
import com.valdaria.weme.oauth.org.scribe.model.Token;
import com.valdaria.weme.oauth.org.scribe.model.Verifier;
import com.valdaria.weme.oauth.org.scribe.oauth.OAuthService;
import com.valdaria.weme.util.StringUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.util.Map;

public class TwitterLoginDialog extends LoginDialog {
	private static final String TAG = "TwitterLoginDialog";
	
	private final String consumerKey;
	private final String consumerSecret;
	private final String callbackUrl;
	
	private OAuthService service;
	private Token requestToken;
	
	public TwitterLoginDialog(Activity activity, 
			String consumerKey, 
			String consumerSecret, 
			String callbackUrl, 
			WmOAuth.WmOAuthLoginCallback callback) {
		super(activity, callback);
		WmLog.d(TAG, "TwitterLoginDialog");
		setOwnerActivity(activity);
		
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.callbackUrl = callbackUrl;
		// Only constructed and never stored; its shouldOverrideUrlLoading override is what routes
		// the callback redirect back into this dialog.
		new OAuthWebViewContainer(activity, webView);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WmLog.d(TAG, "onCreate");
		
		// Order matters: requestRequestToken uses service, so the service must be built first.
		initOAuthService();
		requestRequestToken();
	}
	
	private void initOAuthService() {
		ServiceBuilder serviceBuilder = new ServiceBuilder()
			.provider(TwitterApi.class);
		serviceBuilder.apiKey(consumerKey);
		serviceBuilder.apiSecret(consumerSecret);
		serviceBuilder.callback(callbackUrl);
		service = serviceBuilder.build();
	}
	
	/**
	 * The network call runs off the UI thread via ThreadPoolManager, and only loadUrl is posted
	 * back to the UI thread. The token is kept in requestToken because requestAccessToken needs it
	 * for the exchange.
	 */
	private void requestRequestToken() {
		ThreadPoolManager.run(new Runnable() {
			public void run() {
				try {
					requestToken = service.getRequestToken();
					// An empty token counts as failure even when no exception was thrown.
					if (TextUtils.isEmpty(requestToken.getToken())) {
						handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get request token");
					} else {
						final String authUrl = service.getAuthorizationUrl(requestToken);
						WmLog.d(TAG, "authUrl: " + authUrl);
						UiThreadManager.runOnUiThread(new Runnable() {
							public void run() {
								webView.loadUrl(authUrl);
							} 
						});					
					}
				} catch (Exception e) {
					WmLog.e(TAG, e.toString(), e);
					handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, e.toString());
				}
			}
		});
	}
	
	/**
	 * The user id is not a field of Token, so it is read from the raw response body parsed as a
	 * query string. For example, oauth_token=a&oauth_token_secret=b&user_id=42 gives user_id 42.
	 */
	private void requestAccessToken(final String oauthVerifier) {
		WmLog.d(TAG, "requestAccessToken: " + oauthVerifier);
		ThreadPoolManager.run(new Runnable() {
			public void run() {
				try {
					Verifier verifier = new Verifier(oauthVerifier);
					Token accessToken = service.getAccessToken(requestToken, verifier);
					
					final String rawResponse = accessToken.getRawResponse();
					Map<String, String> responseMap = StringUtil.parseQueryString(rawResponse);
					String userId = responseMap.get("user_id");
					
					// All three values are required; a missing one is reported with the same error
					// code as an exception.
					if (TextUtils.isEmpty(accessToken.getToken()) || TextUtils.isEmpty(accessToken.getSecret()) || TextUtils.isEmpty(userId)) {
						handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get access token");
					} else {
						final WmAuthData authData = WmAuthData.createTwitterAuthData(consumerKey, consumerSecret, 
								accessToken.getToken(), accessToken.getSecret(), userId);
						// dismiss and onLogin touch UI, so they are posted to the activity's UI
						// thread, with dismiss running before the callback.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								dismiss();
								callback.onLogin(WmError.getSuccessResult(DOMAIN), authData);
							}
						});						
					}
				} catch (Exception e) {
					WmLog.e(TAG, e.toString(), e);
					handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, e.toString());
				}
			}
		});
	}
	
	private class OAuthWebViewContainer extends WebViewContainer {

		public OAuthWebViewContainer(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);
			boolean isHandled = false;
			// This is a prefix match, so the callback URL with any query string, such as
			// callbackUrl?oauth_token=t&oauth_verifier=v, is intercepted here and not loaded.
			if (url.startsWith(callbackUrl)) {
				isHandled = true;
				
				String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				// A callback that carries no oauth_verifier is reported as the user cancelling
				// rather than as an error.
				if (TextUtils.isEmpty(oauthVerifier)) {
					handleUserCanceled();
				} else {
					requestAccessToken(oauthVerifier);						
				}
			} else {
				// Any other URL falls back to the base container's handling.
				isHandled = super.shouldOverrideUrlLoading(view, url);
			}
			return isHandled;
		}
	}

}
