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
import com.valdaria.weme.auth.google.GoogleAuthService;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.serverInfo.WmOAuthServerInfo;
import com.valdaria.weme.util.JSONUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class GooglePlusLoginDialog extends LoginDialog {

    private static final String TAG = "GooglePlugLoginDialog";
    private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

    private final String clientId;
    private final String clientSecret;
    /**
     * Extra scopes added after email and profile; may be null.
     */
    private final List<String> scopes;

    /**
     * A fixed redirect target. It is sent with both the authorize and token requests and is
     * matched as a prefix to detect the redirect.
     */
    private final String redirectUri = "http://localhost";

    public GooglePlusLoginDialog(Activity activity, String clientId, String clientSecret, List<String> scopes, WmOAuth.WmOAuthLoginCallback callback) {
        super(activity, callback);

        WmLog.d(TAG, "GooglePlusLoginDialog");

        setOwnerActivity(activity);

        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scopes = scopes;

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
        // email and profile are always requested. Scopes are separated by spaces, so [openid]
        // gives "scope=email profile openid".
        String scope = "scope=email profile";
        if (scopes != null && scopes.size() >= 0) {
            for (String s: scopes) {
                scope = scope + " " + s;
            }
        }

        WmCommonTypes.WmServerZone currentZone =  WmCore.getInstance().getConfiguration().getServerZone();
        Context context = SdkManager.getContext();
        // Server info is chosen by the configured zone; a null Google entry falls back to the
        // default URL below.
        WmOAuthServerInfo.WmOauthProviderInfo googleServerInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, currentZone).getGoogle();

        String authUrlStr = "https://accounts.google.com/o/oauth2/auth";
        if (googleServerInfo != null) {
            authUrlStr = googleServerInfo.getAuthorize_URL();
        }

        // The default URL has no query, so '?' starts the parameters here, and a URL from server
        // info must have no query either. response_type=code means a code, not a token, comes back
        // on the redirect.
        String requestUrl = authUrlStr + "?client_id=" + clientId + "&redirect_uri=" + redirectUri + "&response_type=code&" + scope;
        WmLog.v(TAG, "requestUrl: " + requestUrl);
        webView.loadUrl(requestUrl);
    }

    /**
     * Receives tokens already checked as non-empty, with expires_in already turned into an
     * absolute millisecond time.
     */
    private void loadUserId(final String accessToken, final String refresh_token, final String expires_in) {
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                // 2. get user info api


                WmCommonTypes.WmServerZone currentZone =  WmCore.getInstance().getConfiguration().getServerZone();
                Context context = SdkManager.getContext();
                WmOAuthServerInfo.WmOauthProviderInfo googleServerInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, currentZone).getGoogle();

                String googleMeUrlStr = "https://www.googleapis.com/plus/v1/people/me";
                if (googleServerInfo != null) {
                    googleMeUrlStr = googleServerInfo.getUser_info_URL();
                }

                String requestUrl = googleMeUrlStr + "?access_token=" + accessToken;
                // getContext() here is the dialog's context, not the SDK context fetched above for
                // server info.
                HttpManager.HttpResponseData responseData = HttpManager.requestGET(getContext(), requestUrl, null, HttpManager.HttpResponseType.STRING);

                WmLog.v(TAG, "google me status code: " + responseData.getStatusCode());
                WmLog.v(TAG, "google me content: " + responseData.getContent());

                WmError result;
                WmAuthData authData = null;

                // HTTP success with an id gives success plus auth data, success without an id
                // gives an invalid server response, and a failed request gives an auth failure
                // with null auth data.
                if (responseData.isSuccess()) {
                    String userId = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("id");
                    WmLog.v(TAG, "google me id: " + userId);

                    if (userId != null) {
                        // On success the client id and secret travel into the auth data along with
                        // the tokens and expiry.
                        result = WmError.getSuccessResult(DOMAIN);

                        // 3. response
                        authData = WmAuthData.createGoogleAuthData(accessToken, refresh_token, expires_in, userId, clientId, clientSecret);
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

    private void requestAccessTokenWithCode(final String code) {
        // The exchange runs on a pool thread; only the dismiss-and-callback steps are posted to
        // the UI thread.
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("code", code));
                nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
                nameValuePairs.add(new BasicNameValuePair("client_secret", clientSecret));
                nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
                // redirect_uri must be the same value that was sent with the authorize request.
                nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));

                // 01 getAccessToken;

                UrlEncodedFormEntity entity;
                try {
                    // Form-encodes the pairs into the POST body. If that throws, the flow ends
                    // with an auth failure on the UI thread, and no request is sent.
                    entity = new UrlEncodedFormEntity(nameValuePairs);
                } catch (UnsupportedEncodingException e) {
                    final WmError errorResult = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            callback.onLogin(errorResult, null);
                        }
                    });
                    return;
                }

                // The token endpoint comes from GoogleAuthService, not from the zone server info.
                String accessTokenServerUrl = GoogleAuthService.getGoogleAccessTokenServerUrl();
                HttpManager.HttpResponseData responseData = HttpManager.requestPOST(getContext(), accessTokenServerUrl, null, entity, HttpManager.HttpResponseType.STRING);

                WmLog.v(TAG, "google access token status code: " + responseData.getStatusCode());

                if (responseData.isSuccess()) {
                    // The response JSON is parsed again for each field read. access_token and
                    // refresh_token may be null, which the checks below catch.
                    String accessToken = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("access_token");
                    String refreshToken = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("refresh_token");
                    // expires_in is read as a JSON number and turned into its string form.
                    String expiresIn = ((Number) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("expires_in")).toString();

                    if (!TextUtils.isEmpty(expiresIn)) {
                        // Converts the lifetime in seconds into an absolute expiry in milliseconds
                        // based on the gate server's time. Example: expires_in 3600 with a gate
                        // timestamp of 1000000 ms gives 3600000 + 1000000 = 4600000.
                        long expiresOn = Long.parseLong(expiresIn);
                        expiresOn = expiresOn * 1000;

                        Date gateServerDate = WmCore.getInstance().getGateInfo().getTimestamp();
                        expiresOn += gateServerDate.getTime();

                        expiresIn = expiresOn + "";
                    }

                    // Checked in order: access token, then refresh token, then expiry. The first
                    // missing one is reported, and the user-info request is skipped.
                    if (TextUtils.isEmpty(accessToken)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get access_token");
                    } else if (TextUtils.isEmpty(refreshToken)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get refresh_token");
                    } else if (TextUtils.isEmpty(expiresIn)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get expires_in");
                    } else {
                        loadUserId(accessToken, refreshToken, expiresIn);
                    }

                } else {
                    WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                    // A failed token request is reported through handleError.
                    handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to auth");
                }
            }
        });
    }

    private class OAuthWebViewContainer extends WebViewContainer {

        /**
         * Set on the first redirect and never cleared, so one dialog processes at most one
         * redirect.
         */
        private boolean loadingProcess = false;
        public OAuthWebViewContainer(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @Override
        protected boolean shouldOverrideUrlLoading(WebView view, String url) {

            WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);

            boolean handled = true;

            if (url.startsWith(redirectUri)) {

                // the redirect is handled only once
                if (loadingProcess) {
                    // Later redirects still return true so the WebView does not load them, but
                    // nothing is processed again.
                    return handled;
                }

                // Set before any parsing, so a repeated redirect during the code exchange is
                // ignored.
                loadingProcess = true;

                Uri uri = Uri.parse(url);

                String error = uri.getQueryParameter("error");
                String errorReason = uri.getQueryParameter("error_reason");
                // Both the error and the code arrive as query parameters, so the fragment is not
                // read here.
                if (TextUtils.isEmpty(error)) {

                    String query = uri.getQuery();
                    WmLog.d(TAG, "fragment: " + query);

                    Map<String, String> responseDataMap = new LinkedHashMap<String, String>();

                    // Example: query "code=4abc&scope=email" gives {code=4abc, scope=email}. Pairs
                    // without exactly one '=' are dropped.
                    String[] params = query.split("&");
                    for (String param : params) {
                        String[] kv = param.split("=");

                        if (kv.length == 2) {
                            String key = kv[0];
                            String val = kv[1];
                            responseDataMap.put(key, val);
                        }
                    }

                    String code = responseDataMap.get("code");

                    // A missing code is reported through handleError, and no token request is
                    // made.
                    if (TextUtils.isEmpty(code)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get google code");
                    } else {
                        requestAccessTokenWithCode(code);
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
