/*
 * Runs a Facebook login inside a dialog WebView using the implicit token flow and reports the
 * outcome through the callback inherited from LoginDialog. onCreate loads the authorize URL. When
 * the WebView navigates to redirectUri, the container below reads either an error from the query
 * or the access token from the fragment. With a token, loadUserId calls the user-info endpoint on
 * a pool thread, then switches to the UI thread to dismiss the dialog and deliver the result.
 * Endpoint URLs come from the server info for the configured zone, with fixed defaults when that
 * entry is null.
 */
package com.valdaria.weme.oauth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.serverInfo.WmOAuthServerInfo;
import com.valdaria.weme.util.JSONUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FacebookLoginDialog extends LoginDialog {

    private static final String TAG = "FacebookLoginDialog";

    private final String appId;
    /**
     * redirectUri is appended to the authorize URL as given and is also the prefix that marks the
     * navigation to intercept.
     */
    private final String redirectUri;
    /**
     * Extra scopes added after email; may be null.
     */
    private final List<String> permissions;

    public FacebookLoginDialog(Activity activity, String appId, String redirectUri, List<String> permission, WmOAuth.WmOAuthLoginCallback callback) {
        super(activity, callback);

        WmLog.d(TAG, "FacebookLoginDialog");

        setOwnerActivity(activity);

        this.appId = appId;
        this.redirectUri = redirectUri;
        this.permissions = permission;

        // Built with the inherited webView before onCreate triggers the first load; this class
        // keeps no reference to the container.
        new OAuthWebViewContainer(activity, webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WmLog.d(TAG, "onCreate");

        requestLogin();
    }

    private void requestLogin() {
        // email is always requested. Example: permissions [public_profile, user_friends] give
        // "scope=email,public_profile,user_friends".
        String scope = "scope=email";
        if (permissions != null) {
            for (String p : permissions) {
                scope = scope + "," + p;
            }
        }

        WmCommonTypes.WmServerZone currentZone =  WmCore.getInstance().getConfiguration().getServerZone();
        Context context = SdkManager.getContext();
        // Server info is chosen by the configured zone; a null Facebook entry falls back to the
        // default URL below.
        WmOAuthServerInfo.WmOauthProviderInfo facebookServerInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, currentZone).getFacebook();


        // The default already carries a query ("?display=touch"), so every later parameter starts
        // with '&'. A URL taken from server info must likewise already contain '?'.
        String authUrlStr = "https://www.facebook.com/dialog/oauth?display=touch";
        if (facebookServerInfo != null) {
            authUrlStr = facebookServerInfo.getAuthorize_URL();
        }
        // response_type=token means the token comes back in the redirect URL's fragment, with no
        // code exchange.
        String requestUrl = authUrlStr + "&client_id=" + appId + "&redirect_uri=" + redirectUri + "&response_type=token&" + scope;

        webView.loadUrl(requestUrl);
    }

    private void loadUserId(final String accessToken) {
        // The network call runs off the UI thread; the result is handed back to the UI thread
        // below.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {

                WmCommonTypes.WmServerZone currentZone =  WmCore.getInstance().getConfiguration().getServerZone();
                Context context = SdkManager.getContext();
                WmOAuthServerInfo.WmOauthProviderInfo facebookServerInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, currentZone).getFacebook();
                String faceBookMeUrlStr = "https://graph.facebook.com/me";
                if (facebookServerInfo != null) {
                    faceBookMeUrlStr = facebookServerInfo.getUser_info_URL();
                }

                // 1. get me api
                String requestUrl = faceBookMeUrlStr + "?fields=id&access_token=" + accessToken;
                // getContext() here is the dialog's context, not the SDK context fetched above for
                // server info.
                HttpManager.HttpResponseData responseData = HttpManager.requestGET(getContext(), requestUrl, null, HttpManager.HttpResponseType.STRING);

                WmLog.v(TAG, "Facebook me status code: " + responseData.getStatusCode());
                WmLog.v(TAG, "Facebook me content: " + responseData.getContent());

                WmError result;
                WmAuthData authData = null;
                // There are three outcomes. HTTP success with an id gives success plus auth data,
                // success without an id gives an invalid server response, and a failed request
                // gives an auth failure with null auth data.
                if (responseData.isSuccess()) {
                    String userId = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("id");
                    WmLog.v(TAG, "Facebook me id: " + userId);

                    if (userId != null) {
                        result = WmError.getSuccessResult(DOMAIN);
                        authData = WmAuthData.createFacebookAuthData(accessToken, userId);
                    } else {
                        result = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE);
                    }
                } else {
                    result = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                }

                // dismiss
                final WmError loginResult = result;
                // Copied into final locals so the inner Runnable can capture them, since result is
                // assigned in branches.
                final WmAuthData loginAuthData = authData;

                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the callback, so the dialog is already gone when the
                        // caller sees the result.
                        dismiss();

                        callback.onLogin(loginResult, loginAuthData);
                    }
                });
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

            // Returning true stops the WebView from loading the redirect URL itself.
            boolean handled = true;
            if (url.startsWith(redirectUri)) {
                // access_token=<access_token>&expires_in=<seconds>#_=_
                // error=access_denied&error_code=200&error_description=Permissions+error&error_reason=user_denied#_=_

                Uri uri = Uri.parse(url);

                // Errors arrive as query parameters, while a token arrives in the fragment, so
                // whether error is present decides the branch.
                String error = uri.getQueryParameter("error");
                String errorReason = uri.getQueryParameter("error_reason");
                if (TextUtils.isEmpty(error)) {

                    String fragment  = uri.getFragment();
                    WmLog.d(TAG, "fragment: " + fragment);

                    Map<String, String> responseDataMap = new LinkedHashMap<String, String>();

                    // Example: fragment "access_token=ABC&expires_in=5183999" yields
                    // {access_token=ABC, expires_in=5183999}. Pairs without exactly one '=' are
                    // skipped.
                    String[] params = fragment.split("&");
                    for (String param : params) {
                        String[] kv = param.split("=");

                        if (kv.length == 2) {
                            String key = kv[0];
                            String val = kv[1];
                            responseDataMap.put(key, val);
                        }
                    }

                    String accessToken = responseDataMap.get("access_token");
                    String expires_in = responseDataMap.get("expires");

                    // An empty or missing token is reported through handleError, and the user-info
                    // endpoint is not called.
                    if (TextUtils.isEmpty(accessToken)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get access token");
                    } else {
                        loadUserId(accessToken);
                    }
                } else {
                    // handle error
                    dismiss();

                    // Only error_reason user_denied maps to a user cancel; every other error
                    // becomes an auth failure, and no auth data is passed.
                    if ("user_denied".equalsIgnoreCase(errorReason)) {
                        callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_USER_CANCELED), null);
                    } else {
                        callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE), null);
                    }
                }


            } else {
                // Any other URL gets the base container's handling and its return value.
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }

    }

}
