/*
 * Provides the weme OAuth settings and keeps the weme access token current. The redirect,
 * authorize, cookie and refresh-token URLs all come from the weme provider entry of the OAuth
 * server info selected by the configured server zone, and each getter returns an empty string when
 * that entry is absent. isNeedRefreshToken compares the stored expires_in against the gate
 * timestamp plus 30 seconds. requestRefreshToken sends the current access token, uuid, client id
 * and member number as a GET query, then writes the returned token, member number and expiry into
 * the same WmAuthData.
 */
package com.valdaria.weme.auth.weme;

import android.content.Context;
import android.text.TextUtils;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.serverInfo.WmOAuthServerInfo;
import com.valdaria.weme.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

final public class WemeAuthService {

	static private final String DOMAIN = "WemeAuth";
	static private final String TAG = "WemeAuthService";
	
	/**
	 * Query and reply field names for the weme server. ERROR_NO and ERROR_MSG name fields of the
	 * reply, while the rest are request or result fields.
	 */
	static public class ParameterKey {
		public static final String CLIENT_ID = "client_id";
		public static final String OSCODE = "oscode";
		public static final String OSVERSION = "osversion";
		public static final String STATE = "state";
		public static final String REDIRECT_URI = "redirect_uri";
		public static final String UUID = "uuid";
		public static final String EXPIRES_IN = "expires_in";
		public static final String MEMBER_NUMBER = "member_number";
		public static final String ACCESS_TOKEN = "access_token";
		public static final String ERROR_NO = "error_no";
		public static final String ERROR_MSG = "error_msg";
	}
	
	/**
	 * Private constructor: every member is static and the class is final, so it is never
	 * instantiated.
	 */
	private WemeAuthService() {}

	/**
	 * OS Code를 위메이드 형태에 맞게 리턴한다. (Android 는 20)
	 */
	static public String getOSCode() {
		return "20";
	}
	
	/**
	 * OAuth 요청에 쓰이는 STATE 값
	 */
	static public String getState() {
		// Returns a constant, so every request built with it carries the same state value.
		return "weme_oauth_state_aos";
	}
	
	/**
	 * OAuth 요청에 쓰이는 redirect_URL 값
	 */
	static public String getRedirectUri() {
		String wemeRedirectUrl = null;
		
		// Each URL getter here reads the configuration and server info again on every call, so a
		// change of server zone takes effect on the next call.
		WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
		Context context = SdkManager.getContext();
		WmOAuthServerInfo serverInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone);
		WmOAuthServerInfo.WmOauthProviderInfo wmOauthProviderInfo = serverInfo.getWeme();
		
		// provider 정보가 없으면 빈 문자열을 리턴한다.
		if(wmOauthProviderInfo == null) {
			wemeRedirectUrl = "";
		} else {
			// The provider's redirect URL is passed through as is and may itself be null if the
			// entry does not define it.
			wemeRedirectUrl = wmOauthProviderInfo.getRedirect_URL();
		}
		return wemeRedirectUrl;
	}
	
	static public String getWemeAuthServerUrl() {
		String wemeAuthServerUrl = null;
		
		WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
		Context context = SdkManager.getContext();
		WmOAuthServerInfo serverInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone);
		WmOAuthServerInfo.WmOauthProviderInfo wmOauthProviderInfo = serverInfo.getWeme();
		
		// provider 정보가 없으면 빈 문자열을 리턴한다.
		if(wmOauthProviderInfo == null) {
			wemeAuthServerUrl = "";
		} else {
			// Returns the provider's authorize URL unchanged; only a missing provider entry yields
			// the empty string.
			wemeAuthServerUrl = wmOauthProviderInfo.getAuthorize_URL();
		}
		
		return wemeAuthServerUrl;
	}
	
	static public String getWemeCookieDomain() {
		String wemeCookieDomain = null;
		
		WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
		Context context = SdkManager.getContext();
		WmOAuthServerInfo serverInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone);
		WmOAuthServerInfo.WmOauthProviderInfo wmOauthProviderInfo = serverInfo.getWeme();
		
		// provider 정보가 없으면 빈 문자열을 리턴한다.
		if(wmOauthProviderInfo == null) {
			wemeCookieDomain = "";
		} else {
			// The cookie URL of the weme provider entry, returned unchanged.
			wemeCookieDomain = wmOauthProviderInfo.getCookie_URL();
		}
		
		return wemeCookieDomain;
	}
	
	/**
	 * Used only by requestRefreshToken, which turns an empty result into WM_ERR_NOT_SUPPORTED
	 * before any request is made.
	 */
	static private String getWemeRefreshTokenServerUrl() {
		String wemeAuthServerUrl = null;
		
		WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
		Context context = SdkManager.getContext();
		WmOAuthServerInfo serverInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone);
		WmOAuthServerInfo.WmOauthProviderInfo wmOauthProviderInfo = serverInfo.getWeme();
		
		// provider 정보가 없으면 빈 문자열을 리턴한다.
		if(wmOauthProviderInfo == null) {
			wemeAuthServerUrl = "";
		} else {
			wemeAuthServerUrl = wmOauthProviderInfo.getRefresh_token_URL();
		}
		
		return wemeAuthServerUrl;
	}
	
	/**
	 * weme refresh 토큰이 필요한지 여부를 체크한다.
	 * @param wmAuthData
	 */
	static public boolean isNeedRefreshToken(WmAuthData wmAuthData) {
		String sExpires_in = wmAuthData.getAuthData("expires_in");
		
		// True by default, so a null or non-numeric expires_in, or a failure reading the gate
		// timestamp, is logged and reported as needing a refresh.
		boolean result = true;
		
		try {
			long expires_in = Long.parseLong(sExpires_in);
			// 30초 여유를 둔다.
			long gate_time = WmCore.getInstance().getGateInfo().getTimestamp().getTime()+(30*1000);
			
			// Example: with a gate timestamp of 2,000,000 ms the threshold is 2,030,000, so a
			// stored 2,025,000 counts as expired and 2,030,000 does not.
			WmLog.d(TAG, "expires_in:"+sExpires_in);
			WmLog.d(TAG, "gate_time:"+gate_time);
			
			// expires_in 보다 현재 시각이 크면 만료된 것이다. 로그인 필요
			if(expires_in < gate_time) {
				WmLog.d(TAG, "token is expired: "+expires_in+" : "+gate_time);
			} else {
				result = false;
				WmLog.d(TAG, "token is NOT expired");
			}
		} catch(Exception ex) {
			WmLog.e(TAG, ex.toString(), ex);
		}
		
		return result;
	}
	
	/**
	 * weme refresh 토큰 재요청
	 * @param context
	 * @param wmAuthData
	 */
	static public ResponseData requestRefreshToken(Context context, WmAuthData wmAuthData) {
		
		WmLog.d(TAG, "requestRefreshToken:"+wmAuthData);
		
		// LinkedHashMap keeps the four parameters in insertion order. This request sends the
		// current access token together with uuid and member number, not a separate refresh token.
		Map<String, String> requestParams = new LinkedHashMap<String, String>();
		requestParams.put(
				ParameterKey.CLIENT_ID, 
				wmAuthData.getAuthData("wemeClientId"));
		requestParams.put(
				ParameterKey.UUID,
				wmAuthData.getAuthData("uuid"));
		requestParams.put(
				ParameterKey.ACCESS_TOKEN,
				wmAuthData.getAuthData("accessToken"));
		requestParams.put(
				ParameterKey.MEMBER_NUMBER,
				wmAuthData.getAuthData("wemeMemberNo"));

		// weme refresh 토큰을 위한 서버 주소 리턴
		String weme_server_url = getWemeRefreshTokenServerUrl();
		
		if(TextUtils.isEmpty(weme_server_url)) {
			return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED));
		}
		
		// StringUtil.makeRequestUrl combines the base URL and the parameters into the GET URL.
		String requestUrl = StringUtil.makeRequestUrl(weme_server_url, requestParams);
		
		// The body is requested as a String, which the cast of getContent below depends on.
		HttpManager.HttpResponseData httpResponseData = HttpManager.requestGET(
				context, requestUrl, null, HttpManager.HttpResponseType.STRING);
		
		
		if(httpResponseData.isSuccess()) {

			String responseString = (String)httpResponseData.getContent();
			
			WmLog.d(TAG, "Response JSON String length: "+(responseString == null ? 0 : responseString.length()));
			
			try {
				// A body that does not parse to a JSON object makes the cast or containsKey throw,
				// which ends in WM_ERR_PARSING_FAILURE with the raw body.
				JSONObject responseDataMap = (JSONObject)JSONValue.parse(responseString);
				
				long errorNo = 0;
				// error_no 가 없으면 성공으로 본다.
				if(responseDataMap.containsKey(ParameterKey.ERROR_NO)) {
					// json-simple yields integral JSON numbers as Long. An error_no sent as a
					// string or a fraction makes this cast throw and is reported as a parsing
					// failure.
					errorNo = (Long)responseDataMap.get(ParameterKey.ERROR_NO);
				}
				
				// Any non-zero error_no, such as 1001, takes the failure branch and returns
				// WM_ERR_AUTH_FAILURE with the raw body.
				if(errorNo == 0) {
				
					WmLog.d(TAG, "refresh token is success");
					
					String accessToken = (String)responseDataMap.get(ParameterKey.ACCESS_TOKEN);
					String memberNumber = (String)responseDataMap.get(ParameterKey.MEMBER_NUMBER);
					// expires_in must be a JSON number. If it is missing, toString on null throws
					// before anything is stored, and the value is kept as the number in the reply
					// without adding the gate timestamp.
					String expires_in= ((Number)responseDataMap.get(ParameterKey.EXPIRES_IN)).toString();
					
					WmLog.d(TAG, "[refresh token] accessToken received: "+(accessToken != null));
					WmLog.d(TAG, "[refresh token] memberNumber"+memberNumber);
					WmLog.d(TAG, "[refresh token] expires_in"+expires_in);
					
					// 파라미터를 저장한다.
					wmAuthData.putAuthData("accessToken", accessToken);
					// The member number from the reply replaces wemeMemberNo, the same key read
					// when building this request.
					wmAuthData.putAuthData("wemeMemberNo", memberNumber);
					wmAuthData.putAuthData("expires_in", expires_in);
					
					return new ResponseData(
							WmError.getSuccessResult(DOMAIN), wmAuthData);
				} else {
					String errorMessage = "refresh token is failed: "+responseString;
					WmLog.e(TAG, errorMessage);
					return new ResponseData(
							WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE, responseString));
				}
			} catch(Exception ex){
				String errorMessage = "failed to parsing: "+responseString;
				WmLog.e(TAG, errorMessage, ex);
				return new ResponseData(
						WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_PARSING_FAILURE, responseString));
			}
			
		} else {
			// Non-success HTTP responses are converted by HttpManager under the WemeAuth domain.
			return httpResponseData.toResponseData(DOMAIN);
		}
	}
	
}
