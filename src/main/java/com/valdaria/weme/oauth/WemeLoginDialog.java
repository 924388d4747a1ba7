/*
 * Runs a login against the service's auth server in the dialog's web view, where the token comes
 * back in the URL fragment. onCreate first seeds sign-up cookies through WemeSignupInfoManager,
 * then loads an authorization URL built from client and device parameters. handleDismiss clears
 * those cookies again. The nested container intercepts the redirect URI, reads the response from
 * its fragment, and reports either auth data or an error to the login callback, dismissing the
 * dialog in both cases.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.util.StringUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.util.LinkedHashMap;
import java.util.Map;

public class WemeLoginDialog extends LoginDialog {

	private static final String TAG = "WemeLoginDialog";
	
	private final String wemeAuthServerUrl;								// Auth Server URL
	private final String clientId;
	private final String clientSecret;

	public WemeLoginDialog(Activity activity, 
			String wemeAuthServerUrl,
			String clientId,
			String clientSecret,
			WmOAuth.WmOAuthLoginCallback callback) {
		super(activity, callback);
		WmLog.d(TAG, "WemeLoginDialog");
		setOwnerActivity(activity);
		
		this.wemeAuthServerUrl = wemeAuthServerUrl;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		new OAuthWebViewContainer(activity, webView);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WmLog.d(TAG, "onCreate");
		
		// Cookie에 이런 저런 정보를 설정해 보자
		WemeSignupInfoManager.start(activity);

		// WemeSignupInfoManager.start runs first so its cookies are in place before the
		// authorization page is requested.
		requestAccessToken();
	}

	/**
	 * Undoes WemeSignupInfoManager.start from onCreate, which clears its cookies and unregisters
	 * its SMS receiver.
	 */
	@Override
	protected void handleDismiss(DialogInterface dialog) {
		// Cookie에 설정했던 이런 저런 정보를 제거하자
		WemeSignupInfoManager.stop(activity);
	}
	
	/**
	 * A LinkedHashMap keeps the parameters in insertion order in the query string. The redirect
	 * handler compares against the same state value and generates the uuid again for the auth
	 * data.
	 */
	private void requestAccessToken() {
		Map<String, String> requestParams = new LinkedHashMap<String, String>();
		requestParams.put("client_id", clientId);
		requestParams.put("uuid", WmSystem.generateUUID(activity));
		requestParams.put("redirect_uri", WemeAuthService.getRedirectUri());
		requestParams.put("state", WemeAuthService.getState());
		requestParams.put("oscode", WemeAuthService.getOSCode());
		requestParams.put("osversion", WmSystem.getOSVersion());
		String requestUrl = StringUtil.makeRequestUrl(wemeAuthServerUrl, requestParams);
		WmLog.d(TAG, "requestAccessToken: " + requestUrl);
		
		webView.loadUrl(requestUrl);
	}

	private class OAuthWebViewContainer extends WebViewContainer {

		public OAuthWebViewContainer(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The fragment carries the access token, so it is not logged
			WmLog.d(TAG, "shouldOverrideUrlLoading: " + url.split("#", 2)[0]);
			boolean isHandled = false;
			// A URL starting with the redirect URI is the server's reply; it is consumed here and
			// never loaded.
			if (url.startsWith(WemeAuthService.getRedirectUri())) {
				isHandled = true;
				
				Uri uri = Uri.parse(url);
				WmLog.d(TAG, "redirect uri: " + url.split("#", 2)[0]);
				// Response fields arrive in the fragment and are parsed like a query string, for
				// example #access_token=t&expires_in=3600&member_number=7&state=s.
				String responseFragment = uri.getFragment();
				WmLog.d(TAG, "responseFragment received");
				
				Map<String, String> responseDataMap = StringUtil.parseQueryString(responseFragment);
				String state = responseDataMap.get("state");
				WmLog.d(TAG, "state: " + state);
				// Any state mismatch, including a missing state, takes the error path; the
				// comparison ignores case.
				if (WemeAuthService.getState().equalsIgnoreCase(state)) {
					String accessToken = responseDataMap.get("access_token");
					String expires_in = responseDataMap.get("expires_in");
					String memberNumber = responseDataMap.get("member_number");

					WmAuthData authData = WmAuthData.createWemeAuthData(clientId, clientSecret, 
							WmSystem.generateUUID(activity), accessToken, expires_in, memberNumber);
					
					dismiss();
					callback.onLogin(WmError.getSuccessResult(DOMAIN), authData);
				} else {
					// This starts as invalid-server-response and is replaced by error_no only when
					// that value parses as an integer. For example, error_no=401 yields 401, while
					// error_no=abc or a missing value keeps the default.
					int errCode = WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE;
					try {
						String errCodeStr = responseDataMap.get("error_no");
						errCode = Integer.parseInt(errCodeStr);
					} catch (Exception e) {
						
					}
					String errMsg = responseDataMap.get("error_msg");
					
					// Both outcomes dismiss before calling back; the error path passes null auth
					// data.
					dismiss();
					callback.onLogin(WmError.getResult(DOMAIN, errCode, errMsg), null);
				}
			} else {
				// Any other URL falls back to the base container's handling.
				isHandled = super.shouldOverrideUrlLoading(view, url);
			}
			return isHandled;
		}
	}

}
