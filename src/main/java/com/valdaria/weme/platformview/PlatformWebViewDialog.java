package com.valdaria.weme.platformview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmPlatformView;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.gate.info.WmGatePolicyList;
import com.valdaria.weme.serverInfo.WmServerInfo;
import com.valdaria.weme.util.LocaleUtil;
import com.valdaria.weme.web.WebViewContainer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PlatformWebViewDialog extends PlatformDialog {

	/**
	 * Appended as returnurl for the payment and terms pages; any navigation whose URL starts with
	 * this string is caught by the container as success.
	 */
	private static final String RETURN_URL = "http://www.gamevendor.example/sdkreturn";
	private static final String QUERY_START = "?";

	private static final String TAG = "PlatformWebViewDialog";
	
	/**
	 * Holds the caller's URL until the constructor replaces it with the built URL; the Custom
	 * branch is the only one that reads the caller's value.
	 */
	private String requestUrl;
	private final WmPlatformView.WmPlatformViewType platformType;
	private final String webViewType;
	private final Map<String, String> params;
	private final WmPlatformView.WmWebViewCallback callback;

	/**
	 * Values are matched with equalsIgnoreCase. Agreement matches no constructor branch, so it
	 * reaches the unsupported-type error.
	 */
	public static class WmPlatformViewDailogType {
		public static final String PAYMENTSTATEMENT = "Paymentstatement";
		public static final String TERMS = "Terms";
		public static final String AGREEMENT = "Agreement";
		public static final String PLATFORM = "Platform";
		public static final String INVITE_FRIEND = "InviteFriend";
		public static final String CUSTOM = "Custom";
	}
	
	/**
	 * Every error branch returns before webViewContainer is assigned and before show(), so a
	 * failed dialog is never displayed and getViewContainer returns null.
	 */
	public PlatformWebViewDialog(Activity activity, String webviewType, boolean showCancelButton, WmPlatformView.WmPlatformViewType platformType, String url, Map<String, String> params, WmPlatformView.WmWebViewCallback callback) {
		super(activity, showCancelButton, callback);
		webViewType = webviewType;
		this.platformType = platformType;
		this.requestUrl = url;
		this.callback = callback;
		this.params = params;
		WmLog.d(TAG, "PlatformWebViewDialog");
		// Runs before the type is checked, so the cookie is overwritten even when the dialog then
		// fails.
		removePlatformViewCookie(activity);
		setOwnerActivity(activity);

		String reqUrl = null;
		if(WmPlatformViewDailogType.PAYMENTSTATEMENT.equalsIgnoreCase(webViewType)){
			reqUrl = getPaymentstatementUrl();
			
			if(TextUtils.isEmpty(reqUrl)){
				super.handleError(WmErrorCode.WM_ERR_NOT_SUPPORTED,
						"not supported serverzone : " + 
								WmCore.getInstance().getConfiguration().getServerZone().getName());
				return;
				
			}				
			// If the payment URL is P/history/G/K, the result is P/history/G/K?returnurl= followed
			// by RETURN_URL, with the return URL not encoded.
			reqUrl += "?returnurl="+RETURN_URL;
			
		}else if(WmPlatformViewDailogType.TERMS.equalsIgnoreCase(webViewType)){
			reqUrl = getTermsViewUrl();
			
			if(TextUtils.isEmpty(reqUrl)){
				super.handleError(WmErrorCode.WM_ERR_NOT_SUPPORTED,
						"not supported serverzone : " +
								WmCore.getInstance().getConfiguration().getServerZone().getName());
				return;
			}				
			reqUrl += "?returnurl="+RETURN_URL;
			
		}
		else if(WmPlatformViewDailogType.PLATFORM.equalsIgnoreCase(webViewType)){
			reqUrl = getPlatformViewUrl();

			if(TextUtils.isEmpty(reqUrl)){
				super.handleError(WmErrorCode.WM_ERR_NOT_SUPPORTED,
						"not supported serverzone : " + 
								WmCore.getInstance().getConfiguration().getServerZone().getName());
				
				return;
				
			}	
			// The base URL gets "?", then name=value pairs each followed by "&".
			reqUrl += QUERY_START;
					
			List<NameValuePair> idplist = getListForAuthProvider();
				
			// A null list means the current auth provider matched none of the known providers.
			if(idplist == null){
				WmLog.d(TAG, "not supported authProvider : " + 
						WmCore.getInstance().getAuthData().getAuthProvider());
				super.handleError(WmErrorCode.WM_ERR_NOT_SUPPORTED,
						"not supported authProvider : " + 
								WmCore.getInstance().getAuthData().getAuthProvider());

				return;
			}					
				
			// Only EVENT and MAIN add a viewType pair; any other platform type sends none.
			if(WmPlatformView.WmPlatformViewType.WM_PLATFORM_VIEW_EVENT == platformType){
				idplist.add(new BasicNameValuePair("viewType", "event"));
			}else if(WmPlatformView.WmPlatformViewType.WM_PLATFORM_VIEW_MAIN == platformType){
				idplist.add(new BasicNameValuePair("viewType", "plat"));
			}			
			// Caller params are appended after the auth pairs without removing duplicates, so a
			// key such as playerKey can appear twice in the query.
			if(params != null){
				for (Map.Entry<String, String> entry: params.entrySet()) {
					idplist.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));				
				}
			}					
			// For pairs idp=weme and playerKey=K the loop gives base?idp=weme&playerKey=K&. The
			// list always holds at least the three common pairs, so the last character removed
			// below is always "&".
			for (NameValuePair nameValuePair : idplist) {
				reqUrl += Uri.encode(nameValuePair.getName()) + "=" + Uri.encode(nameValuePair.getValue())
						+ "&";
			}			
			// drop the trailing "&"
			reqUrl = reqUrl.substring(0, reqUrl.length() - 1);			
			
		}
		else if(WmPlatformViewDailogType.INVITE_FRIEND.equalsIgnoreCase(webViewType)){
			 String lang;
			 String gameId = "";
			 String playerkey = "";
			List<NameValuePair> idplist = getListForAuthProvider();
			lang = LocaleUtil.getLanguageCode();

			if(idplist == null){
				WmLog.d(TAG, "not supported authProvider : " + 
						WmCore.getInstance().getAuthData().getAuthProvider());
				super.handleError(WmErrorCode.WM_ERR_NOT_SUPPORTED,
						"not supported authProvider : " + 
								WmCore.getInstance().getAuthData().getAuthProvider());

				return;
			}
			
			// Reads gameId and playerKey back from the auth list. They stay "" if absent, and a
			// later match overwrites an earlier one.
			for (NameValuePair nameValuePair : idplist) {
				if(nameValuePair.getName().equalsIgnoreCase("gameId")){
					gameId = nameValuePair.getValue();
				}
				if(nameValuePair.getName().equalsIgnoreCase("playerKey")){
					playerkey = nameValuePair.getValue();
				}	
			}
			reqUrl = getInviteFriendUrl();	
			if(TextUtils.isEmpty(reqUrl)){
				super.handleError(WmErrorCode.WM_ERR_INVALID_PARAMETER,
						"url must not null");
				
				return;
			}
			// With lang ko, gameId G and key K this gives base + ko/G/aos?playerKey=K. Only the
			// player key is encoded.
			reqUrl += lang + "/" + gameId+ "/aos" + "?playerKey=" + Uri.encode(playerkey);
		}
		else if(WmPlatformViewDailogType.CUSTOM.equalsIgnoreCase(webViewType)){
			if(TextUtils.isEmpty(requestUrl)){
				super.handleError(WmErrorCode.WM_ERR_INVALID_PARAMETER,
						"url must not null");
				return;
			}			
			// The caller's URL is used unchanged; params and platformType play no part here.
			reqUrl = requestUrl;
		}
		else {
			super.handleError(WmErrorCode.WM_ERR_INVALID_PARAMETER, "not supported webViewType : " + webViewType);
			return;
		}


		// Reached only when a branch produced a non-empty URL.
		requestUrl = reqUrl;
		this.webViewContainer = new PlatformWebViewContainer(activity, webView);

		show();

	}

	/**
	 * Stays null when the constructor returned through an error branch.
	 */
	private WebViewContainer webViewContainer;
	public WebViewContainer getViewContainer(){
		return webViewContainer;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		WmLog.d(TAG, "onCreate");
		requestWebView();
	}

	private void requestWebView() {
					
		// requestUrl here is the URL built in the constructor, since show() comes after that
		// assignment.
		webView.loadUrl(requestUrl);

	}
	
	/**
	 * Returns the pairs idp, playerKey and gameId first, then provider-specific pairs. Providers
	 * are matched case-insensitively, and an unknown provider returns null, which both callers
	 * report as not supported.
	 */
	private static List<NameValuePair> getListForAuthProvider(){
		WmAuthData authData = WmCore.getInstance().getAuthData();
		String authProvider = authData.getAuthProvider();
		
		List<NameValuePair> idpList;
		idpList = new ArrayList<NameValuePair>(2);
		idpList.add(new BasicNameValuePair("idp", authProvider));
		idpList.add(new BasicNameValuePair("playerKey", WmCore.getInstance().getPlayerKey()));
		idpList.add(new BasicNameValuePair("gameId", WmCore.getInstance().getGameId()));
		
		if("weme".equalsIgnoreCase(authProvider)){
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("wemeMemberNo")));
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("accessToken")));
			idpList.add(new BasicNameValuePair("wemeClientSecret", authData.getAuthData("wemeClientSecret")));
		}
		else if("twitter".equalsIgnoreCase(authProvider)){
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("twitterUserId")));
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("accessToken")));
			idpList.add(new BasicNameValuePair("twitterAccessTokenSecret", authData.getAuthData("accessTokenSecret")));			
			idpList.add(new BasicNameValuePair("twitterConsumerKey", authData.getAuthData("consumerKey")));
			idpList.add(new BasicNameValuePair("twitterConsumerSecret", authData.getAuthData("consumerSecret")));
		}
		else if("kakao".equalsIgnoreCase(authProvider)){
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("kakaoUserId")));
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("accessToken")));
			idpList.add(new BasicNameValuePair("kakaoClientId", authData.getAuthData("kakaoClientId")));
			idpList.add(new BasicNameValuePair("kakaoSdkVer", authData.getAuthData("kakaoSdkVer")));
		}
		else if("facebook".equalsIgnoreCase(authProvider)){
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("fbUserId")));
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("accessToken")));
		}
		else if("device".equalsIgnoreCase(authProvider)){
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("deviceSeq")));
			// The device provider sends the device sequence as userId and the device id under the
			// accessToken name.
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("deviceId")));
		}
		else if("naver".equalsIgnoreCase(authProvider)) {
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("naverUserId")));
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("accessToken")));
		}
		else if("google".equalsIgnoreCase(authProvider)) {
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("googleUserId")));
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("accessToken")));
		}
		else if("band".equalsIgnoreCase(authProvider)) {
			idpList.add(new BasicNameValuePair("userId", authData.getAuthData("bandUserId")));
			idpList.add(new BasicNameValuePair("accessToken", authData.getAuthData("accessToken")));
		}
		else if("yahoojp".equalsIgnoreCase(authProvider)) {
            // Yahoo JP sends an id token and nonce instead of an accessToken pair.
            idpList.add(new BasicNameValuePair("userId", authData.getAuthData("yahoojpUserId")));
            idpList.add(new BasicNameValuePair("yahoojpIdToken", authData.getAuthData("yahoojpIdToken")));
            idpList.add(new BasicNameValuePair("yahoojpNonce", authData.getAuthData("yahoojpNonce")));
		} else {
		    idpList = null;
		}
		return idpList;
	}

    /**
     * Does nothing when the server zone has no platform view URL; otherwise it uses only the host
     * of that URL.
     */
    private static void removePlatformViewCookie(Context context) {
		WmLog.d(TAG, "removePlatformViewCookie");
		String platformViewUrl = getPlatformViewUrl();
		if (TextUtils.isEmpty(platformViewUrl)) {
			return;
		}

		Uri uri = Uri.parse(platformViewUrl);
		// CookieSyncManager.getInstance requires createInstance to have run first, which is why
		// that call precedes the sync below.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		removeCookie(cookieManager, uri.getHost(), "empty"); //overwrite the platform view cookie with "empty"
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Returns "" when the zone has no server info; otherwise it returns whatever the server info
	 * holds for the platform view.
	 */
	private static String getPlatformViewUrl() {
		WmCommonTypes.WmServerZone serverZone = WmCore.getInstance().getConfiguration()
				.getServerZone();
		Context context = SdkManager.getContext();
		WmServerInfo serverInfo = WmServerInfo.getServerInfoWithServerZone(
				context, serverZone);
		if (serverInfo == null) {
			return "";
		}

		return serverInfo.getWemePlatformView();
	}
	
	private static String getTermsViewUrl(){
		String termsUrl;
		
		WmGatePolicyList policyList = WmCore.getInstance().getGateInfo().getPolicyList();
		// A missing policy list yields "", which the Terms branch reports as not supported.
		if(policyList == null){
			termsUrl ="";
		}else{
			termsUrl = policyList.getViewUrl();		
		}
		return termsUrl;
	}

	/**
	 * Gives "" when there is no server info or no payment statement base URL. Otherwise, with base
	 * P, game code G and player key K, it gives P/history/G/K.
	 */
	private static String getPaymentstatementUrl() {
		WmCommonTypes.WmServerZone serverZone = WmCore.getInstance().getConfiguration()
				.getServerZone();
		Context context = SdkManager.getContext();
		WmServerInfo serverInfo = WmServerInfo.getServerInfoWithServerZone(
				context, serverZone);
		if (serverInfo == null) {
			return "";
		}

		String paymentUrl = serverInfo.getWemePaymentStatement();
		if (TextUtils.isEmpty(paymentUrl)) {
			return "";
		} else {
			String playerKey = WmCore.getInstance().getPlayerKey();
			String gameCode = WmCore.getInstance().getConfiguration()
					.getGameCode();
			return String.format("%s/history/%s/%s", paymentUrl,
					gameCode, playerKey);
		}
	}
	/**
	 * Like getPlatformViewUrl, it returns "" when the zone has no server info, and the Invite
	 * branch turns an empty result into an invalid-parameter error.
	 */
	private static String getInviteFriendUrl() {
		WmCommonTypes.WmServerZone serverZone = WmCore.getInstance().getConfiguration()
				.getServerZone();
		Context context = SdkManager.getContext();
		WmServerInfo serverInfo = WmServerInfo.getServerInfoWithServerZone(
				context, serverZone);
		if (serverInfo == null) {
			return "";
		}

		return serverInfo.getWemeInviteFriend();
	}

	/**
	 * Writes pathValue as the cookie string for both the bare host and host/1.0/platformView, then
	 * logs what the manager now holds for the host.
	 */
	private static void removeCookie(CookieManager cookieManager, String host, String pathValue) {
		Log.d(TAG, "removeCookie: " + pathValue);
		cookieManager.setCookie(host, pathValue);
		cookieManager.setCookie(host + "/1.0/platformView", pathValue);
		Log.d(TAG, "removeCookie: " + cookieManager.getCookie(host));
	}
	
	
	private class PlatformWebViewContainer extends WebViewContainer{

		public PlatformWebViewContainer(Activity activity, WebView webView) {
			super(activity, webView);
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean overrideUrlLoading;
			WmLog.d(TAG,"shouldOverrideUrlLoading: "  + url);
			// Returning true stops the WebView from loading the return URL after success has been
			// reported.
			if (url.startsWith(RETURN_URL)) {
					PlatformWebViewDialog.this.handleSuccess();
					overrideUrlLoading = true;
			}else 
				
			if (url.startsWith("invite://sendmessage")) {   
				String send_url[] = url.split("=");
				Intent msg = new Intent(Intent.ACTION_SEND);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				try {
					// If decoding throws, the intent is still sent without EXTRA_TEXT.
					msg.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(send_url[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				msg.setType("text/plain");	 
				// Shows a system chooser so the user picks the app that sends the plain-text
				// message.
				activity.startActivity(Intent.createChooser(msg, "친구초대"));			
				
				overrideUrlLoading = true;
				
			}else if (url.startsWith("invite://copyurl")) {
				// Uses the same split as sendmessage. copy_url_decode stays null if decoding
				// throws, and that null goes into the clip.
				String copy_url[] = url.split("=");
				String copy_url_decode = null;
				try {
					copy_url_decode = URLDecoder.decode(copy_url[1], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label",copy_url_decode);
				clipboard.setPrimaryClip(clip);
				
				// Confirms the copy with a short toast; the URL is not loaded either way.
				Toast.makeText(activity,"주소가 클립보드에 복사되었습니다!", Toast.LENGTH_SHORT).show();
				overrideUrlLoading = true;
			}
			else {
				// Any other URL falls back to the base container's decision.
				overrideUrlLoading = super.shouldOverrideUrlLoading(view, url);
			}
			return overrideUrlLoading ;
		}
		
		private FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
	        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	    private FrameLayout mFullscreenContainer;
	    private FrameLayout mContentView;
	    private View mCustomView;
	    private WebChromeClient.CustomViewCallback mCustomViewCallback;
	    private int mOriginalOrientation;

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback){
			WmLog.d(TAG, "onShowCustomView");

			// Tells the callback that the custom view is hidden before passing the view and
			// callback on to the base container.
			callback.onCustomViewHidden();
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			// Adds nothing of its own; hiding is left to the base container.
			super.onHideCustomView();
		}
	}
  
}
