/*
 * Drives the Naver OAuth 2.0 authorization-code login inside the shared web dialog. onCreate loads
 * the authorize page with a random state value. The nested container catches the redirect to
 * redirectUri, checks state and extracts the code. A worker thread then exchanges the code for
 * tokens by form POST, and a second worker fetches the user's enc_id from an XML user-info
 * endpoint. Each outcome ends with the dialog dismissed and the callback invoked on the UI thread,
 * with either Naver auth data or an error.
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
import com.valdaria.weme.auth.naver.NaverAuthService;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.serverInfo.WmOAuthServerInfo;
import com.valdaria.weme.util.JSONUtil;
import com.valdaria.weme.util.XMLUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class NaverLoginDialog extends LoginDialog {
    private static final String TAG = "NaverLoginDialog";
    
    /**
     * Fallback base, used only when the server info for the current zone has no Naver entry.
     */
    private static final String OAUTH_URL  = "https://nid.naver.com/oauth2.0/";

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    /**
     * Random value for this dialog only. It is sent with the authorize request and must match the
     * redirect's state parameter.
     */
    private final String state;
    
    public NaverLoginDialog(Activity activity, String client_id, String client_secret, String redirect_uri,
        WmOAuth.WmOAuthLoginCallback callback) {
        super(activity, callback);
        
        WmLog.d(TAG, "NaverLoginDialog");

        setOwnerActivity(activity);
        
        clientId = client_id;
        redirectUri = redirect_uri;
        state = generateState();
        clientSecret = client_secret;

        // No reference is kept. The container is only constructed around webView, and its
        // shouldOverrideUrlLoading below handles the redirect.
        new OAuthWebViewContainer(activity, webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WmLog.d(TAG, "onCreate");

        // The authorize page loads after super.onCreate has set the content view.
        requestLogin();
    }

    private void requestLogin() {
        // 초기 oAuth 서버 정보 셋팅
        WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
        Context context = SdkManager.getContext();

        // The authorize endpoint comes from the zone's Naver server info when present, and
        // otherwise from OAUTH_URL plus "authorize".
        WmOAuthServerInfo.WmOauthProviderInfo oauthProviderInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone)
                .getNaver();
        
        String naverAuthUrl;
        if (oauthProviderInfo == null) {
            naverAuthUrl = OAUTH_URL + "authorize";
        } else {
            naverAuthUrl = oauthProviderInfo.getAuthorize_URL();
        }

        // Requests response_type=code. clientId, redirectUri and state are appended exactly as
        // held, with no encoding step here.
        String url = naverAuthUrl + "?client_id=" + clientId + "&redirect_uri=" + redirectUri
                + "&response_type=code&state=" + state;

        webView.loadUrl(url);
    }

    /**
     * 130 random bits written in base 32 give at most 26 characters, at 5 bits per digit, all
     * digits or lowercase letters. Leading zero bits make the string shorter.
     */
    private String generateState() {
        SecureRandom random = new SecureRandom();

        return new BigInteger(130, random).toString(32);
    }
    
    /**
     * Finishes the login on a worker thread. It calls the user-info endpoint with the access token
     * as a Bearer header and, if that succeeds, builds auth data from the tokens plus the returned
     * enc_id.
     */
    private void loadUserId(final String accessToken, final String refresh_token, final String expires_in) {
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                // get user info
                WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
                Context context = SdkManager.getContext();
                WmOAuthServerInfo.WmOauthProviderInfo  oAuthServerInfo 
                        = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone).getNaver();
                String naverMeUrl;
                // The user-info URL comes from the zone's server info when present, and otherwise
                // from the fixed fallback.
                if (oAuthServerInfo==null) {
                    naverMeUrl = "https://apis.naver.com/nidlogin/nid/getHashId_v2.xml";
                } else {
                    naverMeUrl = oAuthServerInfo.getUser_info_URL();
                }

                naverMeUrl = naverMeUrl + "?mode=uesrInfo";
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + accessToken);
                HttpManager.HttpResponseData responseData = HttpManager.requestGET(getContext(), naverMeUrl, headers,
                        HttpManager.HttpResponseType.STRING);

                WmLog.v(TAG, "naver me status code: " + responseData.getStatusCode());
                WmLog.v(TAG, "naver me content: " + responseData.getContent());

                // on loaded userId
                WmError loginResult;
                WmAuthData loginAuthData;

                if (responseData.isSuccess()) {
                    // The XML body is parsed into a map again for each field read.
                    String resultCode = (String) XMLUtil.xmlStringToMap((String) responseData.getContent()).get("resultcode");
                    String enc_id = (String) XMLUtil.xmlStringToMap((String) responseData.getContent()).get("enc_id");

                    // Success needs resultcode "00", compared case-insensitively, and a non-null
                    // enc_id. "00" without an enc_id gives WM_ERR_INVALID_SERVER_RESPONSE instead.
                    if ("00".equalsIgnoreCase(resultCode)) {
                        if (enc_id != null) {
                            loginResult = WmError.getSuccessResult(DOMAIN);
                            loginAuthData = WmAuthData.createNaverAuthData(clientId, clientSecret, accessToken,
                                    refresh_token, expires_in, enc_id);
                        } else {
                            loginResult = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE);
                            loginAuthData = null;
                        }
                    } else {
                        // Any other result code fails with the response's message text as the
                        // error description.
                        String message = (String) XMLUtil.xmlStringToMap((String) responseData.getContent()).get("message");

                        loginResult = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE, message);
                        loginAuthData = null;
                    }
                } else {
                    // A non-success HTTP response fails with no description.
                    loginResult = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                    loginAuthData = null;
                }

                final WmError fLoginResult = loginResult;
                final WmAuthData fLoginAuthData = loginAuthData;

                // The result is delivered on the UI thread, dismissing first, in the same order
                // handleError uses.
                UiThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        callback.onLogin(fLoginResult, fLoginAuthData);
                    }
                });
            }
        });
    }
    
    /**
     * Exchanges the authorization code for tokens on a worker thread. It sends an
     * application/x-www-form-urlencoded POST to the URL supplied by NaverAuthService.
     */
    private void requestAccessTokenWithCode(final String code) {
        ThreadPoolManager.run(new Runnable() {
            @Override
            public void run() {
                String url = NaverAuthService.getNaverAccessTokenServerUrl();
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);
                params.add(new BasicNameValuePair("code", code));
                params.add(new BasicNameValuePair("client_id", clientId));
                params.add(new BasicNameValuePair("client_secret", clientSecret));
                params.add(new BasicNameValuePair("redirect_uri", redirectUri));
                params.add(new BasicNameValuePair("grant_type", "authorization_code"));

                UrlEncodedFormEntity body;

                try {
                    body = new UrlEncodedFormEntity(params);
                } catch (UnsupportedEncodingException e) {
                    // If the form cannot be encoded, the dialog is dismissed, AUTH_FAILURE is
                    // reported, and no request is sent.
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

                HttpManager.HttpResponseData responseData = HttpManager.requestPOST(getContext(), url, null, body,
                        HttpManager.HttpResponseType.STRING);

                WmLog.v(TAG, "naver access token status code: " + responseData.getStatusCode());

                if (responseData.isSuccess()) {
                    String access_token = (String) JSONUtil.jsonStringToMap((String)responseData.getContent()).get("access_token");

                    String refresh_token = (String) JSONUtil.jsonStringToMap((String)responseData.getContent()).get("refresh_token");
                    
                    String expires_in = (String) JSONUtil.jsonStringToMap((String)responseData.getContent()).get("expires_in");

                    // expires_in arrives as a lifetime in seconds and is rewritten as an absolute
                    // time in milliseconds from the gate info timestamp. For example, "3600"
                    // becomes that timestamp plus 3,600,000.
                    if (!TextUtils.isEmpty(expires_in)) {
                        long expiresOn = Long.parseLong(expires_in);
                        // convert seconds to milli seconds
                        expiresOn *= 1000;
                        expiresOn += WmCore.getInstance().getGateInfo().getTimestamp().getTime();
                        expires_in = expiresOn + "";
                    }

                    // The checks run in this order: an error field wins, then each required field
                    // in turn. Only when all of them are present does loading the user id start.
                    String error = (String) JSONUtil.jsonStringToMap((String)responseData.getContent()).get("error");

                    if (!TextUtils.isEmpty(error)) {
                        WmLog.v(TAG, "naver error e: " + error);
                        
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE,
                                (String) JSONUtil.jsonStringToMap((String)responseData.getContent()).get("error_description"));
                    } else if (TextUtils.isEmpty(access_token)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get access_token");
                    } else if (TextUtils.isEmpty(refresh_token)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get refresh_token");
                    } else if (TextUtils.isEmpty(expires_in)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get expires_in");
                    } else {
                        // Hands off to loadUserId, which runs on another worker and reports the
                        // final result.
                        loadUserId(access_token, refresh_token, expires_in);
                    }
                } else {
                    WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE);
                    // An HTTP failure reports AUTH_FAILURE with a fixed description.
                    handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to auth");
                }
            }
        });
    }
    
    /**
     * Catches the navigation to redirectUri and handles it here instead of loading it as a page.
     * Every other URL goes to WebViewContainer's handling.
     */
    private class OAuthWebViewContainer extends WebViewContainer {
        public OAuthWebViewContainer(Activity activity, WebView webView) {
            super(activity, webView);

        }
        
        @Override
        protected boolean shouldOverrideUrlLoading(WebView view, String url) {
            WmLog.d(TAG, "shouldOverrideUrlLoading: " + url);
            
            boolean handled = true;

            // The match is by prefix, so the redirect is caught with whatever query string follows
            // redirectUri.
            if (url.startsWith(redirectUri)) {
                Uri redirectUrl = Uri.parse(url);
                String stateCheck = redirectUrl.getQueryParameter("state");
                // A missing state parameter yields null and fails this test. The query read below
                // is therefore non-null whenever this branch is taken.
                if (state.equalsIgnoreCase(stateCheck)) {
                    // get query
                    String fragment = redirectUrl.getQuery();

                    WmLog.d(TAG, "fragment: " + fragment);
                    
                    Map<String, String> responseDataMap = new LinkedHashMap<String, String>();
                    
                    // Splits the query into name=value pairs and skips any piece that does not
                    // split into exactly two parts. For example, "code=ab12&state=x9&flag" keeps
                    // code and state and drops flag.
                    String[] variables = fragment.split("&");
                    for (String variable : variables) {
                        String[] variableTokens = variable.split("=");

                        if (variableTokens.length == 2) {
                            final String currentName = variableTokens[0];
                            final String currentValue = variableTokens[1];
                            
                            responseDataMap.put(currentName, currentValue);
                        }
                    }
                    
                    String code = responseDataMap.get("code");
                    if (TextUtils.isEmpty(code)) {
                        handleError(WmErrorCode.WM_ERR_AUTH_FAILURE, "failed to get naver code");
                    } else {
                        requestAccessTokenWithCode(code);
                    }
                } else {
                    // A state mismatch ends the login with AUTH_FAILURE and makes no token
                    // request.
                    dismiss();
                    callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE), null);
                }
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            
            // Returning true tells the WebView not to load the URL itself.
            return handled;
        }
    }
}
