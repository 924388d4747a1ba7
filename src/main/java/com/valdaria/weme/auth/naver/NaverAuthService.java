/*
 * Keeps a Naver access token current for a WmAuthData holder, in the same way as the Google
 * service but with Naver keys and endpoint. isNeedRefreshToken treats the stored expires_in as an
 * epoch time in milliseconds and asks for a refresh within 30 seconds of the gate server time.
 * requestRefreshToken posts the stored client credentials and refresh token as a form, converts
 * the returned lifetime into such an epoch time, and stores it with the new access token in the
 * given WmAuthData. Request and response failures are reported as NaverAuth-domain ResponseData
 * values.
 */
package com.valdaria.weme.auth.naver;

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

public class NaverAuthService {

	static private final String DOMAIN = "NaverAuth";
	static private final String TAG = "NaverAuthService";
	
	/**
	 * Form field names for the Naver token endpoint; the request uses the client, refresh-token
	 * and grant-type fields, and the reply is read through ACCESS_TOKEN and EXPIRES_IN.
	 */
	static public class ParameterKey {
		public static final String CLIENT_ID = "client_id";
		public static final String CLIENT_SECRET= "client_secret";
		public static final String STATE = "state";
		public static final String REFRESH_TOKEN = "refresh_token";
		public static final String REDIRECT_URI = "redirect_uri";
		public static final String GRANT_TYPE = "grant_type";
		public static final String EXPIRES_IN = "expires_in";
		public static final String ACCESS_TOKEN = "access_token";
		public static final String TOKEN_TYPE = "token_type";
	}
	
	/**
	 * refresh token 필요성 체크
	 * @param wmAuthData
	 */
	static public boolean isNeedRefreshToken(WmAuthData wmAuthData) {
		String sExpires_in = wmAuthData.getAuthData("expires_in");
		
		// Defaults to true, so a null or unparsable expires_in, or a failure reading the gate
		// time, is logged and treated as needing a refresh.
		boolean result = true;
		
		try {
			long expires_in = Long.parseLong(sExpires_in);
			// 30초 여유를 둔다.
			long gate_time = WmCore.getInstance().getGateInfo().getTimestamp().getTime()+(30*1000);
			
			// For example, a gate timestamp of 5,000,000 ms gives a threshold of 5,030,000, so an
			// expiry of 5,010,000 is reported as expired and 5,040,000 is not.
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
	
	// naver refresh 토큰을 위한 서버 주소 리턴
	static public String getNaverAccessTokenServerUrl() {
		String naverAccessTokenServerUrl = null;
		
		// The OAuth server info is chosen by the configured server zone. Only a missing Naver
		// entry triggers the fallback URL; an entry with an empty access-token URL makes
		// requestRefreshToken return WM_ERR_NOT_SUPPORTED.
		WmCommonTypes.WmServerZone zone = WmCore.getInstance().getConfiguration().getServerZone();
		Context context = SdkManager.getContext();
		WmOAuthServerInfo serverInfo = WmOAuthServerInfo.getServerInfoWithServerZone(context, zone);
		WmOAuthServerInfo.WmOauthProviderInfo wmOauthProviderInfo = serverInfo.getNaver();
		
		// provider 정보가 없으면 기본 주소를 사용한다.
		if(wmOauthProviderInfo == null) {
			naverAccessTokenServerUrl = "https://nid.naver.com/oauth2.0/token";
		} else {
			naverAccessTokenServerUrl = wmOauthProviderInfo.getAccess_token_URL();
		}
		return naverAccessTokenServerUrl;
	}
	
	/**
	 * Naver Refresh Token 재요청.
	 * refresh token으로 요청하면 acess token을 가져온다.
	 * @param context
	 * @param wmAuthData
	 */
	static public ResponseData requestRefreshToken(Context context,
			WmAuthData wmAuthData) {
		
		WmLog.d(TAG, "requestRefreshToken:"+wmAuthData);
		
		// Client id and secret are read from WmAuthData under naverClientId and naverClientSecret,
		// and the stored refresh_token is sent with grant_type refresh_token.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.CLIENT_ID, 
				wmAuthData.getAuthData("naverClientId")));
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.CLIENT_SECRET, 
				wmAuthData.getAuthData("naverClientSecret")));
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.REFRESH_TOKEN, 
				wmAuthData.getAuthData("refresh_token")));
		nameValuePairs.add(new BasicNameValuePair(
				ParameterKey.GRANT_TYPE,
				"refresh_token"));

		// naver refresh 토큰을 위한 서버 주소 리턴
		
		String naverAccessTokenServerUrl = getNaverAccessTokenServerUrl();
		
		// Without a usable URL, the call returns WM_ERR_NOT_SUPPORTED and sends nothing.
		if(TextUtils.isEmpty(naverAccessTokenServerUrl)) {
			return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED));
		}
		
		UrlEncodedFormEntity entity;
		try {
			// A form-encoding failure is mapped to WM_ERR_AUTH_FAILURE.
			entity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException ex) {
			return new ResponseData(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
		}
		
		// The body is requested as a String so that getContent can be cast below.
		HttpManager.HttpResponseData httpResponseData = HttpManager.requestPOST(context, 
				naverAccessTokenServerUrl, null, entity, HttpManager.HttpResponseType.STRING);
		
		if(httpResponseData.isSuccess()) {

			String responseString = (String)httpResponseData.getContent();
			
			WmLog.d(TAG, "Response JSON String length: "+(responseString == null ? 0 : responseString.length()));
			
			try {
				// If the body is not a JSON object, the cast or containsKey throws, and the result
				// becomes WM_ERR_PARSING_FAILURE with the raw body.
				JSONObject responseDataMap = (JSONObject)JSONValue.parse(responseString);
				
				if(responseDataMap.containsKey(ParameterKey.ACCESS_TOKEN)) {
				
					WmLog.d(TAG, "refresh token is success");
					
					String accessToken = (String)responseDataMap.get(ParameterKey.ACCESS_TOKEN);
					// expires_in is cast to String here. A reply carrying it as a JSON number
					// makes the cast throw and ends in a parsing failure, and a reply without it
					// leaves null, which skips the conversion and is stored as null.
					String expires_in = (String)responseDataMap.get(ParameterKey.EXPIRES_IN);
					
					// 만료 시간에 현재 시간을 더해서 epoch time을 구한다.
					if(!TextUtils.isEmpty(expires_in)) {
						// A lifetime of 3600 seconds with gate timestamp T becomes T + 3,600,000,
						// the absolute millisecond form that isNeedRefreshToken compares.
						long expires_in_epoch = Long.parseLong(expires_in)*1000;
						expires_in_epoch += WmCore.getInstance().getGateInfo().getTimestamp().getTime();
						expires_in = expires_in_epoch+"";
					}
					
					WmLog.d(TAG, "[refresh token] accessToken received: "+(accessToken != null));
					WmLog.d(TAG, "[refresh token] expires_in"+expires_in);
					
					// 파라미터를 저장한다.
					wmAuthData.putAuthData("accessToken", accessToken);
					// If null was stored here, Long.parseLong fails in the next isNeedRefreshToken
					// call, which then reports that a refresh is needed.
					wmAuthData.putAuthData("expires_in", expires_in);
					
					return new ResponseData(
							WmError.getSuccessResult(DOMAIN), wmAuthData);
				} else {
					// A reply without access_token is returned as WM_ERR_AUTH_FAILURE with the raw
					// body, and the stored data is not changed.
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
			
			// Non-success HTTP responses are converted by HttpManager under the NaverAuth domain.
			return httpResponseData.toResponseData(DOMAIN);
		}
	}
	
	
}
