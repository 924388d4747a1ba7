package com.valdaria.weme.gate.info;

import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.DateUtil;

import java.util.Date;
import java.util.Map;

/**
 * Read-only view of one game's domain entry from the gate response; every getter reads its key
 * from the wrapped map on each call, so a missing key yields null or false.
 */
public final class WmGateGameDomain extends WmGateObject {
	
	/**
	 * These public key constants are also read directly by WmGateInfo.getMarketReviewUrl, so
	 * renaming a value changes which JSON field that lookup reads.
	 */
	public static final String WM_GATE_GAMEDOMAIN_GAMECODE								= "game";
	public static final String WM_GATE_GAMEDOMAIN_GAMENAME								= "gameName";
	public static final String WM_GATE_GAMEDOMAIN_GAMEDOMAIN							= "domain";
	public static final String WM_GATE_GAMEDOMAIN_GAMEID								= "gameId";
	public static final String WM_GATE_GAMEDOMAIN_APPSTOREURL							= "urlOfAppStore";
	public static final String WM_GATE_GAMEDOMAIN_NSTOREURL							    = "urlOfNstore";
	public static final String WM_GATE_GAMEDOMAIN_TSTOREURL							    = "urlOfTStore";
	public static final String WM_GATE_GAMEDOMAIN_GOOGLESTOREURL						= "urlOfGoogleStore";
	public static final String WM_GATE_GAMEDOMAIN_KAKAOSTOREURL                         = "urlOfKakao";
	public static final String WM_GATE_GAMEDOMAIN_URLSCHEME								= "customURLScheme";
	public static final String WM_GATE_GAMEDOMAIN_WEBGAMECODE							= "webGameCode";
	public static final String WM_GATE_GAMEDOMAIN_GAMEPAGEURL							= "urlOfGamePage";
	public static final String WM_GATE_GAMEDOMAIN_ISUSEAPPSTORE							= "useAppStore";
	public static final String WM_GATE_GAMEDOMAIN_ISUSEGOOGLESTORE						= "useGoogleStore";
	public static final String WM_GATE_GAMEDOMAIN_ISUSENSTORE						    = "useNstore";
	public static final String WM_GATE_GAMEDOMAIN_ISUSETSTORE						    = "useTStore";
	public static final String WM_GATE_GAMEDOMAIN_ISUSEKAKAOSTORE                       = "useKakao";	
	public static final String WM_GATE_GAMEDOMAIN_AUTHBYFACEBOOK						= "idpFaceBook";
	public static final String WM_GATE_GAMEDOMAIN_AUTHBYTWITTER							= "idpTwitter";
	public static final String WM_GATE_GAMEDOMAIN_AUTHBYKAKAO                           = "idpKakao";	
	public static final String WM_GATE_GAMEDOMAIN_AUTHBYWEME							= "idpWeme";
	/**
	 * The review URL keys have no typed getter here; they are only reached through getObject with
	 * these constants.
	 */
	public static final String WM_GATE_GAMEDOMAIN_APPSTORE_REVIEW_URL                   = "reviewUrlOfAppStore";
	public static final String WM_GATE_GAMEDOMAIN_NSTORE_REVIEW_URL                     = "reviewUrlOfNstore";
	public static final String WM_GATE_GAMEDOMAIN_TSTORE_REVIEW_URL                     = "reviewUrlOfTStore";
	public static final String WM_GATE_GAMEDOMAIN_KAKAO_REVIEW_URL                      = "reviewUrlOfKakao";
	public static final String WM_GATE_GAMEDOMAIN_GOOGLESTORE_REVIEW_URL                = "reviewUrlOfGoogleStore";
	
	
	/**
	 * Registration and status keys are private and back private getters only.
	 */
	private static final String WM_GATE_GAMEDOMAIN_REGDATE								= "regDate";
	private static final String WM_GATE_GAMEDOMAIN_REGUSER								= "regUser";
	private static final String WM_GATE_GAMEDOMAIN_SERVICESTATUS						= "serviceStatus";
	
	
	/**
	 * Package-private so only classes in this package, such as WmGateInfo, build instances from
	 * parsed JSON maps.
	 */
	WmGateGameDomain(Map<String, Object> object) {
		super(object);
	}
	
	
	/**
	 * game 을 리턴한다.
	 * 
	 * @return game
	 */
	public String getGameCode() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_GAMECODE);
	}
	
	
	/**
	 * gameName 을 리턴한다.
	 * 
	 * @return gameName
	 */
	public String getGameName() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_GAMENAME);
	}
	
	
	/**
	 * domain 을 리턴한다.
	 * 
	 * @return domain
	 */
	public String getGameDomain() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_GAMEDOMAIN);
	}
	
	
	/**
	 * gameId 를 리턴한다.
	 * 
	 * @return gameId
	 */
	public String getGameId() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_GAMEID);
	}
	
	
	/**
	 * urlOfAppStore 를 리턴한다.
	 * 
	 * @return urlOfAppStore
	 */
	public String getAppStoreURL() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_APPSTOREURL);
	}
	
	
	/**
	 * urlOfNstore 를 리턴한다.
	 * 
	 * @return urlOfNstore
	 */
	public String getNStoreURL() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_NSTOREURL);
	}
	
	
	/**
	 * urlOfTStore 를 리턴한다.
	 * 
	 * @return urlOfTStore
	 */
	public String getTStoreURL() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_TSTOREURL);
	}
	
	
	/**
	 * urlOfGoogleStore 를 리턴한다.
	 * 
	 * @return urlOfGoogleStore
	 */
	public String getGoogleStoreURL() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_GOOGLESTOREURL);
	}
	
	
	/**
	 * urlOfKakao 를 리턴한다.
	 * 
	 * @return urlOfKakao
	 */
	public String getKakaoStoreURL() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_KAKAOSTOREURL);
	}
	
	
	/**
	 * customURLScheme 을 리턴한다.
	 * 
	 * @return customURLScheme
	 */
	public String getUrlScheme() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_URLSCHEME);
	}
	
	
	/**
	 * webGameCode 를 리턴한다.
	 * 
	 * @return webGameCode
	 */
	public String getWebGameCode() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_WEBGAMECODE);
	}
	
	
	/**
	 * urlOfGamePage 를 리턴한다.
	 * 
	 * @return urlOfGamePage
	 */
	public String getGamePageURL() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_GAMEPAGEURL);
	}
	
	
	
	/**
	 * useAppStore 사용 여부를 리턴한다.
	 * 
	 * @return useAppStore 사용 여부
	 */
	public boolean isUseAppStore() {
		// The flag is expected as a string; Boolean.parseBoolean returns true only for "true" in
		// any letter case, so null, "1" or "yes" give false. A non-string value would throw
		// ClassCastException at the cast.
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_ISUSEAPPSTORE));
	}
	
	
	/**
	 * useNstore 사용 여부를 리턴한다.
	 * 
	 * @return useNstore 사용 여부
	 */
	public boolean isUseNStore() {
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_ISUSENSTORE));
	}
	
	
	/**
	 * useTStore 사용 여부를 리턴한다.
	 * 
	 * @return useTStore 사용 여부
	 */
	public boolean isUseTStore() {
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_ISUSETSTORE));
	}
	
	
	/**
	 * useGoogleStore 사용 여부를 리턴한다.
	 * 
	 * @return useGoogleStore 사용 여부
	 */
	public boolean isUseGoogleStore() {
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_ISUSEGOOGLESTORE));
	}
	
	
	/**
	 * useKakao 사용 여부를 리턴한다.
	 * 
	 * @return useKakao 사용 여부
	 */
	public boolean isUseKakaoStore() {
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_ISUSEKAKAOSTORE));
	}
	
	
	/**
	 * idpWeme 여부를 리턴한다.
	 * 
	 * @return idpWeme 여부
	 */
	public boolean isAuthByWeme() {
		// Same string-to-boolean rule as the store flags: absent or any value other than "true"
		// means false.
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_AUTHBYWEME));
	}
	
	
	/**
	 * idpKakao 여부를 리턴한다.
	 * 
	 * @return idpKakao 여부
	 */
	public boolean isAuthByKakao() {
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_AUTHBYKAKAO));
	}
	
	
	/**
	 * idpTwitter 여부를 리턴한다.
	 * 
	 * @return idpTwitter 여부
	 */
	public boolean isAuthByTwitter() {
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_AUTHBYTWITTER));
	}
	
	
	/**
	 * idpFaceBook 여부를 리턴한다.
	 * 
	 * @return idpFaceBook 여부
	 */
	public boolean isAuthByFacebook() {
		return Boolean.parseBoolean((String)getObject(WM_GATE_GAMEDOMAIN_AUTHBYFACEBOOK));
	}
	
	
	/**
	 * regDate 를 리턴한다.
	 * 
	 * @return regDate
	 */
	private Date getRegDate() {
		// Expects a 14-character date string; what happens on null or bad input depends on
		// DateUtil.
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_GAMEDOMAIN_REGDATE));
	}
	
	
	/**
	 * regUser 를 리턴한다. 
	 * 
	 * @return regUser
	 */
	private String getRegUser() {
		return (String)getObject(WM_GATE_GAMEDOMAIN_REGUSER);
	}
	
	
	/**
	 * serviceStatus 를 리턴한다.
	 * 
	 * @return serviceStatus
	 */
	private WmGateTypes.WmGateServiceStatus getServiceStatus() {
		// Mapping from the raw string to a service status is done by GateService.
		return GateService.convertStringToServiceStatus((String)getObject(WM_GATE_GAMEDOMAIN_SERVICESTATUS));
	}
}
