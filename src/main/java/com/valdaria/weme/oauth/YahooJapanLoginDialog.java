/*
 * Runs a Yahoo Japan sign-in inside the dialog's WebView and reports the outcome through the login
 * callback. On creation it loads the authorization page with a fresh nonce, then the inner
 * container watches each URL load for the redirect address. A redirect carrying a code starts a
 * background token request, and a complete token response leads to a background user-info request;
 * each result is passed to the callback on the UI thread after dismiss(). The authorize, token and
 * user-info addresses come from the server-zone provider info, with built-in defaults when that
 * info is null.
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

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class YahooJapanLoginDialog extends LoginDialog {
    private static final String TAG = "YahooJapanLoginDialog";
    /**
     * Set by requestLogin before the page loads and later handed to loadUserId, so the auth data
     * carries the same nonce that was sent in the authorization URL.
     */
    private String nonce;
    private final String clientId;
    /**
     * Extra scope names appended after the fixed "openid email"; null or empty adds nothing.
     */
    private final List<String> scopes;

    public YahooJapanLoginDialog(Activity activity, String clientId, List<String> scopes,
                                 WmOAuth.WmOAuthLoginCallback callback) {
        super(activity, callback);

        WmLog.d(TAG, "YahooJapanLoginDialog");
        setOwnerActivity(activity);
        this.clientId = clientId;
        this.scopes = scopes;

        // The container is not kept in a field; it is built on the dialog's webView so the
        // redirect check in shouldOverrideUrlLoading below sees the page loads.
        new OAuthWebViewContainer(activity, webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WmLog.d(TAG, "onCreate");
        // Login starts as soon as the dialog is created, so showing the dialog is the only call a
        // caller needs.
        requestLogin();
    }

    private void requestLogin() {
        // With scopes ["profile", "address"] the loop below yields "&scope=openid email profile
        // address", space separated.
        String scope = "&scope=openid email";
        // A new nonce is made on each call and replaces the field's earlier value.
        nonce = createNonce();

        if (scopes != null && scopes.size() > 0) {
            for (String item : scopes) {
                scope += " " + item;
            }
        }

        WmOAuthServerInfo.WmOauthProviderInfo info = getYahooJpAuthInfo();
        String authorizeURL;
        String redirectURL;
        // When the zone has no provider info, built-in defaults are used; the redirect fallback is
        // repeated in requestAccessTokenWithCode and shouldOverrideUrlLoading, and all three must
        // give the same address, since the token request and the redirect check depend on it.
        if (info == null) {
            authorizeURL = "https://auth.login.yahoo.co.jp/yconnect/v1/authorization";
            redirectURL = "http://localhost";
        } else {
            authorizeURL = info.getAuthorize_URL();
            redirectURL = info.getRedirect_URL();
        }
        // Values are joined as they stand, with no URL encoding, so the spaces in response_type
        // and scope go into the URL unchanged.
        String requestUrl = authorizeURL
                + "?client_id=" + clientId
                + "&redirect_uri=" + redirectURL
                + "&response_type=code id_token" + scope + "&nonce=" + nonce;
        WmLog.v(TAG, "requestUrl: " + requestUrl);

        webView.loadUrl(requestUrl);
    }

    /**
     * Runs on the thread pool: fetches the user's attributes with the access token, then reports
     * success with auth data only when the response holds a "user_id"; the token arguments are
     * passed through unchanged into WmAuthData.
     */
    private void loadUserId(String accessToken, String refresh_token, String expires_in, String id_token, String nonce) {
        WmLog.v(TAG, "loadUserId() = " + nonce);

        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                WmOAuthServerInfo.WmOauthProviderInfo info = getYahooJpAuthInfo();
                String yahooUserInfoURL;
                if (info == null) {
                    yahooUserInfoURL = "https://userinfo.yahooapis.jp/yconnect/v1/attribute";
                } else {
                    yahooUserInfoURL = info.getUser_info_URL();
                }
                Map<String, String> header = new HashMap<String, String>();
                // The access token is sent as a Bearer Authorization header, not as a query
                // parameter.
                header.put("Authorization", "Bearer " + accessToken);

                String requestUrl = yahooUserInfoURL + "?schema=openid";
                HttpManager.HttpResponseData responseData = HttpManager.requestGET(getContext(), requestUrl, header,
                        HttpManager.HttpResponseType.STRING);
                int statusCode = responseData.getStatusCode();
                Object content = responseData.getContent();
                WmLog.v(TAG, "User Info: yahoo japan status code: " + statusCode);
                WmLog.v(TAG, "User Info: yahoo japan content: " + content);

                WmError result;
                WmAuthData data;
                if (responseData.isSuccess()) {
                    // A response that parses but has no "user_id" gives error code
                    // WM_ERR_INVALID_SERVER_RESPONSE instead of the generic WM_ERR_AUTH_FAILURE.
                    Map<String, Object> map = JSONUtil.jsonStringToMap((String) responseData.getContent());
                    String userId = (String) map.get("user_id");
                    WmLog.v(TAG, "yahoo japan id: " + userId);
                    if (userId != null) {
                        result = WmError.getSuccessResult(DOMAIN);
                        // expires_in here is the absolute expiry time in milliseconds computed in
                        // requestAccessTokenWithCode, not the provider's seconds value.
                        data = WmAuthData.createYahooJPAuthData(accessToken, userId, clientId, expires_in,
                                refresh_token, id_token, nonce);
                    } else {
                        result = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE);
                        data = null;
                    }
                } else {
                    result = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                    data = null;
                }

                // Both outcomes are delivered on the UI thread, with the dialog dismissed before
                // the callback runs.
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        callback.onLogin(result, data);
                    }
                });
            }
        });
    }

    /**
     * Exchanges the authorization code for tokens with a form-encoded POST off the UI thread; only
     * when access, refresh and id tokens and an expiry are all present does it move on to
     * loadUserId.
     */
    private void requestAccessTokenWithCode(final String code) {
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                WmOAuthServerInfo.WmOauthProviderInfo info = getYahooJpAuthInfo();
                String accessTokenURL;
                String redirectURL;
                if (info == null) {
                    accessTokenURL = "https://auth.login.yahoo.co.jp/yconnect/v1/token";
                    redirectURL = "http://localhost";
                } else {
                    accessTokenURL = info.getAccess_token_URL();
                    redirectURL = info.getRedirect_URL();
                }

                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("code", code));
                params.add(new BasicNameValuePair("client_id", clientId));
                params.add(new BasicNameValuePair("redirect_uri", redirectURL));
                params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                UrlEncodedFormEntity entity;
                try {
                    // Encodes code, client_id, redirect_uri and grant_type as an
                    // application/x-www-form-urlencoded body; the redirect_uri must match the one
                    // sent in the authorization URL.
                    entity = new UrlEncodedFormEntity(params);
                } catch (final UnsupportedEncodingException e) {
                    final WmError result = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                    UiThreadManager.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            callback.onLogin(result, null);
                        }
                    });
                    return;
                }

                // No extra headers are passed; the client is identified only by client_id in the
                // body.
                HttpManager.HttpResponseData responseData = HttpManager.requestPOST(getContext(), accessTokenURL, null,
                        entity, HttpManager.HttpResponseType.STRING);
                int statusCode = responseData.getStatusCode();
                WmLog.v(TAG, "yahoo japan access token status code: " + statusCode);
                if (responseData.isSuccess()) {
                    String access_token = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("access_token");
                    String refresh_token = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("refresh_token");
                    String id_token = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("id_token");
                    String expires_sec = (String) JSONUtil.jsonStringToMap((String) responseData.getContent()).get("expires_in");
                    String expires_in = "";
                    if (!TextUtils.isEmpty(expires_sec)) {
                        // The expiry becomes an absolute time: "3600" seconds gives 3,600,000 ms,
                        // added to the gate timestamp in milliseconds, so with a timestamp of
                        // 1,000,000 ms the stored value is "4600000".
                        long expires_msec = Long.parseLong(expires_sec) * 1000;
                        long expiresAt = expires_msec + WmCore.getInstance().getGateInfo().getTimestamp().getTime();
                        expires_in = expiresAt + "";
                    }
                    // Checks run in this order and the first missing field decides the message; an
                    // empty expires_in here means the response had no "expires_in".
                    if (TextUtils.isEmpty(access_token)) {
                        // Authorization Failed
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get access_token");
                    } else if (TextUtils.isEmpty(refresh_token)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get refresh_token");
                    } else if (TextUtils.isEmpty(expires_in)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get expires_in");
                    } else if (TextUtils.isEmpty(id_token)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get id_token");
                    } else {
                        // The nonce field set by requestLogin is passed on, so the auth data pairs
                        // the id token with the nonce that was requested.
                        loadUserId(access_token, refresh_token, expires_in, id_token, nonce);
                    }
                } else {
                    WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                    handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to auth");
                }
            }
        });
    }

    /**
     * Returns 16 random bytes as 32 lowercase hex characters; masking with 0xff keeps negative
     * bytes two digits wide, so byte -1 becomes "ff", not a sign-extended value.
     */
    private static String createNonce() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Looks up the Yahoo Japan provider entry for the configured server zone; callers treat a null
     * result as "use the built-in defaults".
     */
    private final static WmOAuthServerInfo.WmOauthProviderInfo getYahooJpAuthInfo() {
        WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
        Context context = SdkManager.getContext();
        return WmOAuthServerInfo.getServerInfoWithServerZone(context, zone).getYahooJP();
    }

    private class OAuthWebViewContainer extends WebViewContainer {

        /**
         * Set on the first matching redirect and never cleared, so one dialog handles only one
         * redirect and later ones are swallowed.
         */
        private boolean loadingProcess = false;

        public OAuthWebViewContainer(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @Override
        protected boolean shouldOverrideUrlLoading(WebView view, String url) {
            WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);
            WmOAuthServerInfo.WmOauthProviderInfo info = getYahooJpAuthInfo();
            String redirectURL;
            if (info == null) {
                redirectURL = "http://localhost";
            } else {
                redirectURL = info.getRedirect_URL();
            }
            // Matching is by prefix, so any URL that begins with the redirect address, whatever
            // its query or fragment, is handled here and not loaded.
            if (url.startsWith(redirectURL)) {
                // Returning true without work stops a repeated redirect from starting a second
                // token request.
                if (loadingProcess) {
                    return true;
                }

                loadingProcess = true;

                Uri uri = Uri.parse(url);
                String error = uri.getQueryParameter("error");
                String errorReason = uri.getQueryParameter("error_reason");
                // The parameters are read from the query string, or from the fragment when the
                // redirect has no query, as the hybrid response type returns them.
                if (TextUtils.isEmpty(error)) {
                    // The query takes priority; the fragment is read only when the URL has no
                    // query at all.
                    String fragment = uri.getQuery() != null ? uri.getQuery() : uri.getFragment();
                    WmLog.d(TAG, "fragment: " + fragment);

                    Map<String, String> params = new LinkedHashMap<String, String>();
                    // "code=abc&id_token=x" gives code "abc" and id_token "x"; a token such as
                    // "state=" or "a=b=c" does not split into exactly two parts and is dropped,
                    // and a null string yields no tokens.
                    String[] tokens = fragment != null ? fragment.split("&") : new String[0];
                    for (String token : tokens) {
                        String[] values = token.split("=");
                        if (values.length == 2) {
                            String key = values[0];
                            String value = values[1];
                            params.put(key, value);
                        }
                    }

                    String code = params.get("code");
                    WmLog.d(TAG, "code: " + code);
                    if (TextUtils.isEmpty(code)) {
                        // Authorization Failed
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get yahoo japan code");
                        // Returning true keeps the WebView from loading the redirect address.
                        return true;
                    } else {
                        requestAccessTokenWithCode(code);
                    }
                } else {
                    // On a provider error the dialog is dismissed here, before the callback, with
                    // no token request made.
                    dismiss();

                    // Only an error_reason of "user_denied" (any case) maps to the cancel code
                    // WM_ERR_USER_CANCELED. Every other provider error is reported as the generic
                    // failure.
                    if ("user_denied".equalsIgnoreCase(errorReason)) {
                        callback.onLogin(WmError.getResult(DOMAIN,
                                WmErrorCode.WM_ERR_USER_CANCELED),
                                null);
                    } else {
                        callback.onLogin(WmError.getResult(DOMAIN,
                                WmErrorCode.WM_ERR_AUTH_FAILURE), null);
                    }
                }

                return true;
            }

            // URLs outside the redirect address go to the container's default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
