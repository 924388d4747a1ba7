/*
 * Groups string constants that name the keys of authentication data, with one nested class per
 * sign-in provider and one for device identity. The classes hold only constants and no behavior,
 * so callers read the values straight from the nested class, such as Weme.ACCESS_TOKEN.
 */
package com.valdaria.weme.auth;

public class AuthDataConstants {
	
	public AuthDataConstants() {}
	
	public class Weme {
		
		/**
		 * The ACCESS_TOKEN value "accessToken" is the same string in Weme, Facebook, Twitter,
		 * Kakao, Google, Naver, YahooJapan and BAND, so a single map keyed by these strings can
		 * hold only one provider's token at a time.
		 */
		public static final String CLIENT_ID = "wemeClientId";
		public static final String CLIENT_SECRET = "wemeClientSecret";
		public static final String MEMBER_NUMBER = "wemeMemberNo";
		public static final String UUID = "uuid";
		public static final String ACCESS_TOKEN = "accessToken";
		/**
		 * "expires_in" is also shared, by Weme, Google, Naver and YahooJapan.
		 */
		public static final String EXPIRES_IN = "expires_in";
		
	}
	
	public class Facebook {
		
		public static final String USER_ID = "fbUserId";
		public static final String ACCESS_TOKEN = "accessToken";
		
	}
	
	public class Twitter {
		
		public static final String USER_ID = "twitterUserId";
		public static final String CONSUMER_KEY = "consumerKey";
		public static final String CONSUMER_SECRET = "consumerSecret";
		public static final String ACCESS_TOKEN = "accessToken";
		public static final String ACCESS_TOKEN_SECRET = "accessTokenSecret";
		
	}
	
	public class Kakao {
		
		public static final String CLIENT_ID = "kakaoClientId";
		public static final String SDK_VERSION = "kakaoSdkVer";
		public static final String USER_ID = "kakaoUserId";
		public static final String ACCESS_TOKEN = "accessToken";
		
	}
	
	public class Google {
		
		public static final String CLIENT_ID = "googleClientId";
		public static final String CLIENT_SECRET = "googleClientSecret";
		public static final String USER_ID = "googleUserId";
		public static final String ACCESS_TOKEN = "accessToken";
		public static final String EXPIRES_IN = "expires_in";
		public static final String REFRESH_TOKEN = "refresh_token";
		
	}
	
	public class Naver {
		
		public static final String CLIENT_ID = "naverClientId";
		public static final String CLIENT_SECRET = "naverClientSecret";
		public static final String USER_ID = "naverUserId";
		public static final String ACCESS_TOKEN = "accessToken";
		public static final String EXPIRES_IN = "expires_in";
		public static final String REFRESH_TOKEN = "refresh_token";
		
	}
	
	public class YahooJapan {
		
		public static final String CLIENT_ID = "yahoojpClientId";
		public static final String USER_ID = "yahoojpUserId";
		public static final String ACCESS_TOKEN = "accessToken";
		public static final String EXPIRES_IN = "expires_in";
		/**
		 * YahooJapan uses "refreshToken", while Google and Naver use "refresh_token", so code
		 * reading refresh tokens must take each provider's own constant.
		 */
		public static final String REFRESH_TOKEN = "refreshToken";
		public static final String ID_TOKEN = "yahoojpIdToken";
		public static final String NONCE = "yahoojpNonce";
	}
	
	public class BAND {		
		
		public static final String CLIENT_ID = "bandClientId";
		public static final String CLIENT_SECRET = "bandClientSecret";
		public static final String USER_ID = "bandUserId";
		public static final String ACCESS_TOKEN = "accessToken";
		
	}	
	
	/**
	 * Device keys belong to no provider and carry the device's id and sequence values.
	 */
	public class Device {
		
		public static final String DEVICE_ID = "deviceId";
		public static final String DEVICE_SEQ = "deviceSeq";
		
	}

}
