/*
 * Keeps a Google access token current for a WmAuthData holder. isNeedRefreshToken compares the
 * stored expiry, an epoch time in milliseconds, with the gate server timestamp plus a 30-second
 * margin. requestRefreshToken posts the client id, client secret and refresh token as a form to
 * the endpoint from getGoogleAccessTokenServerUrl. It then writes the new access token and its
 * absolute expiry back into the same WmAuthData, so a later isNeedRefreshToken call reads the
 * refreshed value. Request and response failures come back as a ResponseData tagged with the
 * GoogleAuth domain rather than as exceptions.
 */
package com.valdaria.weme.auth.google;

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

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GoogleAuthService {

	static private final String DOMAIN = "GoogleAuth";
	static private final String TAG = "GoogleAuthService";
	
	/**
	 * Form field names for the token endpoint: CLIENT_ID, CLIENT_SECRET, REFRESH_TOKEN and
	 * GRANT_TYPE go into the request, and ACCESS_TOKEN and EXPIRES_IN are read from the reply.
	 */
	static public class ParameterKey {
		public static final String CLIENT_ID = "client_id";
		public static final String CLIENT_SECRET = "client_secret";
		public static final String STATE = "state";
		public static final String REFRESH_TOKEN = "refresh_token";
		public static final String REDIRECT_URI = "redirect_uri";
		public static final String GRANT_TYPE = "grant_type";
		public static final String EXPIRES_IN = "expires_in";
		public static final String ACCESS_TOKEN = "access_token";
		public static final String TOKEN_TYPE = "token_type";
	}
	
	
	
	/**
	 * google refresh token 필요성 체크
	 * @param wmAuthData
	 */
	static public boolean isNeedRefreshToken(WmAuthData wmAuthData) {
		String sExpires_in = wmAuthData.getAuthData("expires_in");
		
		// Starts as true so that any failure in the try block means a refresh is needed. Such
		// failures include a missing or non-numeric expires_in (Long.parseLong throws on null) and
		// a failure reading the gate timestamp.
		boolean result = true;
		
		try {
			// expires_in is expected to hold an absolute epoch time in milliseconds, as
			// requestRefreshToken writes it, not the lifetime in seconds that the server sends.
			long expires_in = Long.parseLong(sExpires_in);
			// 30초 여유를 둔다.
			long gate_time = WmCore.getInstance().getGateInfo().getTimestamp().getTime()+(30*1000);
			
			// With a gate timestamp of 1,000,000 ms the threshold is 1,030,000. A token expiring
			// at 1,020,000 therefore counts as expired, while one expiring at 1,030,000 does not,
			// so tokens within 30 seconds of expiry are refreshed early.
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
	
	// google refresh 토큰을 위한 서버 주소 리턴
	static public String getGoogleAccessTokenServerUrl() {
		String googleAccessTokenServerUrl = null;
		
		// The server zone from the current configuration selects the OAuth server info. A missing
		// Google entry falls back to the public token URL below. An entry whose access-token URL
		// is null or empty passes that value on, and requestRefreshToken then answers
		// WM_ERR_NOT_SUPPORTED.
		WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
		Context context = SdkManager.getContext();
		WmOAuthServerInfo serverInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone);
		WmOAuthServerInfo.WmOauthProviderInfo wmOauthProviderInfo = serverInfo.getGoogle();
		
		// provider 정보가 없으면 기본 주소를 사용한다.
		if(wmOauthProviderInfo == null) {
			googleAccessTokenServerUrl = "https://accounts.google.com/o/oauth2/token";
		} else {
			googleAccessTokenServerUrl = wmOauthProviderInfo.getAccess_token_URL();
		}
		return googleAccessTokenServerUrl;
	}
	
	/**
	 * Google Refresh Token 재요청.
	 * refresh token으로 요청하면 acess token을 가져온다.
	 * @param context
	 * @param wmAuthData
	 */
	static public ResponseData requestRefreshToken(Context context,
			WmAuthData wmAuthData) {
		
		WmLog.d(TAG, "requestRefreshToken:"+wmAuthData);
		
		// The client id and secret come from WmAuthData under googleClientId and
		// googleClientSecret, and grant_type is always the literal refresh_token.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.CLIENT_ID, 
				wmAuthData.getAuthData("googleClientId")));
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.CLIENT_SECRET, 
				wmAuthData.getAuthData("googleClientSecret")));
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.REFRESH_TOKEN, 
				wmAuthData.getAuthData("refresh_token")));
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.GRANT_TYPE,
				"refresh_token"));

		// google refresh 토큰을 위한 서버 주소 리턴
		
		String googleAccessTokenServerUrl = getGoogleAccessTokenServerUrl();
		
		// An empty or null URL ends the call before any network request is made.
		if(TextUtils.isEmpty(googleAccessTokenServerUrl)) {
			return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED));
		}
		
		UrlEncodedFormEntity entity;
		try {
			// Form-encodes the four fields; an encoding failure is reported as an authentication
			// failure, not as a parsing failure.
			entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException ex) {
			return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
		}
		
		// Asks HttpManager for the body as a String, which the cast of getContent below relies on.
		HttpManager.HttpResponseData httpResponseData = HttpManager.requestPOST(context, 
				googleAccessTokenServerUrl, null, entity, HttpManager.HttpResponseType.STRING);
		
		if(httpResponseData.isSuccess()) {

			String responseString = (String)httpResponseData.getContent();
			
			WmLog.d(TAG, "Response JSON String length: "+(responseString == null ? 0 : responseString.length()));
			
			try {
				// A body that does not parse to a JSON object makes this cast or the containsKey
				// call throw. The catch below reports that as WM_ERR_PARSING_FAILURE with the raw
				// body.
				JSONObject responseDataMap = (JSONObject)JSONValue.parse(responseString);
				
				if(responseDataMap.containsKey(ParameterKey.ACCESS_TOKEN)) {
				
					WmLog.d(TAG, "refresh token is success");
					
					String accessToken = (String)responseDataMap.get(ParameterKey.ACCESS_TOKEN);
					
					// expires_in must be a JSON number. If it is missing, toString on null throws
					// before anything is stored, so wmAuthData keeps its old token and expiry.
					String expires_in = ((Number)responseDataMap.get(ParameterKey.EXPIRES_IN)).toString();
					
					// 만료 시간에 현재 시간을 더해서 epoch time을 구한다.
					if(!TextUtils.isEmpty(expires_in)) {
						// Turns the lifetime in seconds into an epoch time in milliseconds on the
						// gate clock. A lifetime of 3600 with gate timestamp T is stored as T +
						// 3,600,000.
						long expires_in_epoch = Long.parseLong(expires_in)*1000;
						expires_in_epoch += WmCore.getInstance().getGateInfo().getTimestamp().getTime();
						expires_in = expires_in_epoch+"";
					}
					
					WmLog.d(TAG, "[refresh token] accessToken received: "+(accessToken != null));
					WmLog.d(TAG, "[refresh token] expires_in"+expires_in);
					
					// 파라미터를 저장한다.
					wmAuthData.putAuthData("accessToken", accessToken);
					// Stored under the same key that isNeedRefreshToken reads, and the updated
					// wmAuthData instance itself is returned inside the success result.
					wmAuthData.putAuthData("expires_in", expires_in);
					
					return new ResponseData(
							WmError.getSuccessResult(DOMAIN), wmAuthData);
				} else {
					// A JSON reply without access_token becomes WM_ERR_AUTH_FAILURE carrying the
					// raw body, and wmAuthData is left untouched.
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
			
			WmLog.d(TAG, "failed Response code : "+httpResponseData.getStatusCode());
			
			// Non-success HTTP responses are turned into a ResponseData by HttpManager under this
			// class's domain.
			return httpResponseData.toResponseData(DOMAIN);
		}
	}
	
	
}
