package com.valdaria.weme;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered key/value map of credentials for one sign-in provider; the provider name is kept under
 * the "authProvider" key.
 */
public class WmAuthData implements Serializable
{
    private static final long serialVersionUID = -7715217744888686317L;

    private static final String TAG = "WmAuthData";

    private static final String AUTH_PROVIDER_KEY = "authProvider";

    private final Map<String, String> authDataMap = new LinkedHashMap<String, String>();

    /**
     * Private so instances come only from the static factories.
     */
    private WmAuthData() {
    }

    /**
     * 인증 프로바이더 타입만으로 인증데이터를 생성.
     * 
     * @param authProvider 인증 프로바이더
     * @return 인증데이터
     */
    public static WmAuthData createAuthData(String authProvider)
    {
        WmAuthData authData = new WmAuthData();

        // Empty or null provider leaves the map without "authProvider", so getAuthProvider returns
        // null.
        if (TextUtils.isEmpty(authProvider)) {
            WmLog.d(TAG, "createAuthData> authProvider is null");
        } else {
            authData.putAuthData(AUTH_PROVIDER_KEY, authProvider);
        }

        return authData;
    }

    /**
     * 인증데이터 Map을 이용해 인증데이터를 생성.
     * 
     * @param authDataMap 인증데이터 Map
     * @return 인증데이터
     */
    public static WmAuthData createAuthData(Map<String, String> authDataMap)
    {
        WmAuthData authData = new WmAuthData();

        if (authDataMap == null) {
            WmLog.d(TAG, "createAuthData> authDataMap is null");
        } else {
            // Copies entries, so later changes to the caller's map do not affect this object;
            // "authProvider" is only present if the caller's map had it.
            authData.authDataMap.putAll(authDataMap);
        }

        return authData;
    }

    /**
     * kakao 인증 데이터를 생성.
     * 
     * @param kakaoClientId 카카오 Application ID
     * @param kakaoSdkVer 카카오 SDK 버전
     * @param accessToken accessToken
     * @param kakaoUserId 카카오유저 고유아이디
     * @return 인증데이터
     */
    public static WmAuthData createKakaoAuthData(String kakaoClientId, String kakaoSdkVer, String accessToken, String kakaoUserId)
    {
        WmLog.d(TAG, "createKakaoAuthData");

        // Provider entry is put first, so it leads the insertion order of the map.
        WmAuthData authData = createAuthData(WmAuthProvider.KAKAO);

        // Null arguments are stored as null values, not skipped.
        authData.putAuthData("kakaoClientId", kakaoClientId);
        authData.putAuthData("kakaoSdkVer", kakaoSdkVer);
        authData.putAuthData("accessToken", accessToken);
        authData.putAuthData("kakaoUserId", kakaoUserId);

        return authData;
    }

    /**
     * facebook 인증 데이터를 생성.
     * 
     * @param accessToken accessToken
     * @param fbUserId 페이스북 유저 고유아이디
     * @return 인증데이터
     */
    public static WmAuthData createFacebookAuthData(String accessToken, String fbUserId)
    {
        WmLog.d(TAG, "createFacebookAuthData");

        WmAuthData authData = createAuthData(WmAuthProvider.FACEBOOK);

        authData.putAuthData("accessToken", accessToken);
        authData.putAuthData("fbUserId", fbUserId);

        return authData;
    }

    /**
     * twitter 인증 데이터를 생성.
     * 
     * @param consumerKey 트위터의 RESTful API와 연동하기 위해 등록한 Application ID
     * @param consumerSecret 트위터의 RESTful API와 연동하기 위해 등록한 Application Secret
     * @param accessToken 트위터 RESTful API용 accessToken
     * @param accessTokenSecret 트위터 RESTful API용 accessTokenSecret
     * @param twitterUserId 트위터 유저 고유 아이디
     * @return 인증데이터
     */
    public static WmAuthData createTwitterAuthData(String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret, String twitterUserId)
    {
        WmLog.d(TAG, "createTwitterAuthData");

        WmAuthData authData = createAuthData(WmAuthProvider.TWITTER);

        authData.putAuthData("consumerKey", consumerKey);
        authData.putAuthData("consumerSecret", consumerSecret);
        authData.putAuthData("accessToken", accessToken);
        authData.putAuthData("accessTokenSecret", accessTokenSecret);
        authData.putAuthData("twitterUserId", twitterUserId);

        return authData;
    }

    /**
     * weme 인증 데이터를 생성.
     *
     * @param wemeClientId 플랫폼용 앱 ClientID
     * @param wemeSecretKey 플랫폼용 앱 시크릿키
     * @param uuid 사용자 uuid
     * @param accessToken 액세스토큰
     * @param expires_in expires_in
     * @param wemeMemberNo 플랫폼 멤버 넘버
     * @return 인증데이터
     */
    public static WmAuthData createWemeAuthData(String wemeClientId, String wemeSecretKey, String uuid, String accessToken, String expires_in, String wemeMemberNo)
    {
        WmLog.d(TAG, "createWemeAuthData");

        WmAuthData authData = createAuthData(WmAuthProvider.WEME);

        authData.putAuthData("wemeClientId", wemeClientId);
        // The key is "wemeClientSecret" even though the parameter is wemeSecretKey.
        authData.putAuthData("wemeClientSecret", wemeSecretKey);
        authData.putAuthData("uuid", uuid);
        authData.putAuthData("accessToken", accessToken);
        authData.putAuthData("wemeMemberNo", wemeMemberNo);
        authData.putAuthData("expires_in", expires_in);

        return authData;
    }

    /**
     * naver 인증 데이터를 생성
     *
     * @param naverClientId 네이버 로그인 ClientID
     * @param naverClientSecret 네이버 로그인 시크릿키
     * @param accessToken 네이버 로그인에서 얻은 accessToken
     * @param naverRefreshToken 네이버 로그인에서 얻은 refreshToken
     * @param expires_in 네이버 로그인에서 얻은 expires_in
     * @param naverUserId 네이버 유저 고유 id
     * @return 인증데이터
     */
    public static WmAuthData createNaverAuthData(String naverClientId, String naverClientSecret, String accessToken, String naverRefreshToken, String expires_in, String naverUserId)
    {
        WmLog.d(TAG, "createNaverAuthData");

        WmAuthData authData = createAuthData(WmAuthProvider.NAVER);

        authData.putAuthData("accessToken", accessToken);
        authData.putAuthData("naverUserId", naverUserId);
        // Naver and Google use "refresh_token", while Yahoo JP uses "refreshToken".
        authData.putAuthData("refresh_token", naverRefreshToken);
        authData.putAuthData("expires_in", expires_in);
        authData.putAuthData("naverClientId", naverClientId);
        authData.putAuthData("naverClientSecret", naverClientSecret);

        return authData;
    }

    /**
     * 구글 인증 데이터를 생성
     *
     * @param googleAccessToken 구글 accessToken
     * @param googleRefreshToken 구글 refreshToken
     * @param expires_in 구글 expires_in
     * @param googleUserId 구글 유저 고유 id
     * @param googleClientId 구글 ClientID
     * @param googleClientSecret 구글 ClientSecret
     * @return 인증데이터
     */
    public static WmAuthData createGoogleAuthData(String googleAccessToken, String googleRefreshToken, String expires_in, String googleUserId, String googleClientId, String googleClientSecret)
    {
        WmLog.d(TAG, "createGoogleAuthData");

        WmAuthData authData = createAuthData(WmAuthProvider.GOOGLE);

        authData.putAuthData("accessToken", googleAccessToken);
        authData.putAuthData("googleUserId", googleUserId);
        authData.putAuthData("refresh_token", googleRefreshToken);
        authData.putAuthData("expires_in", expires_in);
        authData.putAuthData("googleClientId", googleClientId);
        authData.putAuthData("googleClientSecret", googleClientSecret);

        return authData;
    }

    /**
     * band 인증 데이터를 생성
     * @param bandAccessToken 밴드 accessToken
     * @param bandUserId 밴드 유저 고유 id
     * @param bandClientId 밴드 ClientID
     * @param bandClientSecret 밴드 ClientSecret
     * @return 인증데이터
     */
    public static WmAuthData createBandAuthData(String bandAccessToken, String bandUserId, String bandClientId, String bandClientSecret)
    {
        WmLog.d(TAG, "createBandAuthData");

        WmAuthData authData = createAuthData(WmAuthProvider.BAND);

        authData.putAuthData("accessToken", bandAccessToken);
        authData.putAuthData("bandUserId", bandUserId);
        authData.putAuthData("bandClientId", bandClientId);
        authData.putAuthData("bandClientSecret", bandClientSecret);

        return authData;
    }

    // yahoojp 인증 데이터를 생성
    public static WmAuthData createYahooJPAuthData(String accessToken, String userId, String clientId, String expires_in, String refreshToken, String id_token, String yahooNonce)
    {
        WmLog.d(TAG, "createYahooJPAuthData");

        WmAuthData authData = createAuthData(WmAuthProvider.YAHOOJP);

        authData.putAuthData("accessToken", accessToken);
        // Yahoo JP keys carry a "yahoojp" prefix except accessToken, expires_in and refreshToken.
        authData.putAuthData("yahoojpIdToken", id_token);

        authData.putAuthData("yahoojpUserId", userId);
        authData.putAuthData("yahoojpClientId", clientId);
        authData.putAuthData("expires_in", expires_in);
        authData.putAuthData("refreshToken", refreshToken);
        authData.putAuthData("yahoojpNonce", yahooNonce);

        return authData;
    }

    /**
     * 인증데이터 추가.
     * 
     * @param key 인증데이터의 key
     * @param value 인증데이터의 값
     */
    public void putAuthData(String key, String value)
    {
        // Only the key is logged, never the value.
        WmLog.d(TAG, "putAuthData: " + key);

        // A repeated key overwrites the earlier value and keeps its original position in the
        // order.
        authDataMap.put(key, value);
    }

    /**
     * 인증데이터 조회.
     * 
     * @param key 인증데이터의 key
     * @return 인증데이터
     */
    public String getAuthData(String key)
    {
        return authDataMap.get(key);
    }

    /**
     * 등록된 인증데이터의 Provier 조회.
     * 
     * @return 인증 Provider
     * @see WmAuthData#createAuthData(String)
     * @see WmAuthData#createAuthData(Map)
     */
    public String getAuthProvider()
    {
        return authDataMap.get(AUTH_PROVIDER_KEY);
    }

    /**
     * 등록된 인증데이터 정보 조회
     * @return 인증데이터 정보
     */
    public Map<String, String> getAuthDataMap()
    {
        // Returns a copy, so callers cannot change this object's map through it.
        Map<String, String> cloneAuthDataMap = new LinkedHashMap<String, String>();

        cloneAuthDataMap.putAll(authDataMap);

        return cloneAuthDataMap;
    }

    @Override
    public String toString()
    {
        // The output contains every value, tokens and secrets included.
        return "WmAuthData [authDataMap=" + authDataMap + "]";
    }

    /**
     * 플랫폼 SDK 인증 Provider 목록
     */
    public static class WmAuthProvider
    {
        public static final String DEVICE = "device";
        public static final String KAKAO = "kakao";
        public static final String FACEBOOK = "facebook";
        public static final String TWITTER = "twitter";
        public static final String WEME = "weme";
        public static final String NAVER = "naver";
        public static final String GOOGLE = "google"; //구글+
        public static final String BAND = "band";
        public static final String YAHOOJP = "yahoojp";
    }
}
