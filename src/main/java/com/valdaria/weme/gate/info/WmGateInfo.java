/*
 * Turns a gate response map into typed sections. The constructor looks up each section key and
 * wraps a found map in its section class. When a key is absent, that field stays null, except
 * notices, which always become a list. Sections wrap the nested maps they are given; nothing here
 * copies them. getMarketUrl and getMarketReviewUrl combine two sections: the market string from
 * the client section picks a store link from the game-domain section.
 */
package com.valdaria.weme.gate.info;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

public class WmGateInfo extends WmGateObject {

	/**
	 * Keys of the top-level response map, each naming one nested section that the constructor
	 * reads.
	 */
	public static final String WM_GATE_COMMON									= "common";
	public static final String WM_GATE_DOMAIN									= "domain";
	public static final String WM_GATE_POLICY_LIST								= "policy";
	public static final String WM_GATE_GAME										= "game";
	public static final String WM_GATE_GAMEDOMAIN								= "game_domain";
	public static final String WM_GATE_CLIENT									= "client";
	public static final String WM_GATE_MAINTENANCE								= "maintenance";
	public static final String WM_GATE_NOTICE									= "notice";
	
	/**
	 * Top-level key for the response time, a string that getTimestamp parses with
	 * DateUtil.convertString14ToDate.
	 */
	public static final String WM_GATE_INFO_TIMESTAMP							= "timestamp";
	
	private final WmGateCommon mGateCommon;
	private final WmGateDomain mGateDomain;
	private final WmGatePolicyList mGatePolicyList;
	private final WmGateGame mGateGame;
	private final WmGateGameDomain mGateGameDomain;
	private final WmGateClient mGateClient;
	private final WmGateMaintenance mGateMaintenance;
	private final List<WmGateNotice> mGateNotices;
	
	
	WmGateInfo(Map<String, Object> object) {
		super(object);
		
		// The client section is built first and receives this object while the other final fields
		// are still unassigned, so at that point only the base map is reliable.
		Map<String, Object> gateClientMap = (Map<String, Object>)object.get(WM_GATE_CLIENT);
		if(gateClientMap != null)
			mGateClient = new WmGateClient(this, gateClientMap);
		else
			mGateClient = null;
			
		Map<String, Object> gateCommonMap = (Map<String, Object>)object.get(WM_GATE_COMMON);
		if(gateCommonMap != null)
			mGateCommon = new WmGateCommon(gateCommonMap);
		else
			mGateCommon = null;
			
		Map<String, Object> gateDomainMap = (Map<String, Object>)object.get(WM_GATE_DOMAIN);
		if(gateDomainMap != null)
			mGateDomain = new WmGateDomain(gateDomainMap);
		else
			mGateDomain = null;
		
		// The policy value is a JSON array, and only its first element is kept; a missing or empty
		// array leaves the policy section null. The element can be passed as a Map because
		// json-simple's JSONObject extends HashMap.
		ArrayList<JSONObject> gatePolicyList = (ArrayList<JSONObject>)object.get(WM_GATE_POLICY_LIST);
		if(gatePolicyList == null || gatePolicyList.isEmpty() == true)
			mGatePolicyList = null;
		else
			mGatePolicyList = new WmGatePolicyList(gatePolicyList.get(0));
			
		Map<String, Object> gateGameMap = (Map<String, Object>)object.get(WM_GATE_GAME);
		if(gateGameMap != null)
			mGateGame = new WmGateGame(gateGameMap);
		else
			mGateGame = null;
			
		Map<String, Object> gateGameDomainMap = (Map<String, Object>)object.get(WM_GATE_GAMEDOMAIN);
		if(gateGameDomainMap != null)
			mGateGameDomain = new WmGateGameDomain(gateGameDomainMap);
		else
			mGateGameDomain = null;
			
		Map<String, Object> gateMaintenanceMap = (Map<String, Object>)object.get(WM_GATE_MAINTENANCE);
		if(gateMaintenanceMap != null)
			mGateMaintenance = new WmGateMaintenance(gateMaintenanceMap);
		else
			mGateMaintenance = null;
			
		// Unlike the other sections, the notice list is never null and stays empty when the key is
		// absent. Each value of the notice map becomes one notice, the map keys are dropped, and
		// order follows the map's own iteration order.
		mGateNotices = new ArrayList<WmGateNotice>();
		Map<String, Object> gateNoticeMap = (Map<String, Object>)object.get(WM_GATE_NOTICE);
		if(gateNoticeMap != null) {
			for(Map.Entry<String, Object> entry : gateNoticeMap.entrySet()) {
				WmGateNotice gateNotice = new WmGateNotice((Map<String, Object>)entry.getValue());
				mGateNotices.add(gateNotice);
			}
		}
	}
	
	
	public Date getTimestamp() {
		return DateUtil.convertString14ToDate((String)getObject(WM_GATE_INFO_TIMESTAMP));
	}
	
	public WmGateClient getClient() {
		return mGateClient;
	}
	
	public WmGateCommon getCommon() {
		return mGateCommon;
	}
	
	public WmGateDomain getDomain() {
		return mGateDomain;
	}
	
	public WmGatePolicyList getPolicyList() {
		return mGatePolicyList;
	}
	
	public WmGateGame getGame() {
		return mGateGame;
	}
	
	public WmGateGameDomain getGameDomain() {
		return mGateGameDomain;
	}
	
	public WmGateMaintenance getMaintenance() {
		return mGateMaintenance;
	}
	
	/**
	 * Returns the internal list itself, so changes made by one caller are seen by later callers.
	 */
	public List<WmGateNotice> getNotices() {
		return mGateNotices;
	}

	/**
	 * Assumes both the client and game-domain sections are present. The market is compared
	 * case-insensitively against three codes, and any other value, null included, falls through to
	 * urlOfGoogleStore.
	 */
	String getMarketUrl() {
		String market = getClient().getMarket();
		if(WmCommonTypes.WmMarketCode.TSTORE.equalsIgnoreCase(market)) {
			return getGameDomain().getTStoreURL();
		}
		else if(WmCommonTypes.WmMarketCode.NSTORE.equalsIgnoreCase(market)) {
			return getGameDomain().getNStoreURL();
		}
		else if(WmCommonTypes.WmMarketCode.KAKAOSTORE.equalsIgnoreCase(market)) {
			return getGameDomain().getKakaoStoreURL();
		}
		else {
			return getGameDomain().getGoogleStoreURL();
		}
	}

	/**
	 * Uses the same market choice as getMarketUrl, but reads the review-URL keys through the
	 * generic getObject lookup because the game-domain section has no getters for them.
	 */
	String getMarketReviewUrl() {
		String market = getClient().getMarket();
		if(WmCommonTypes.WmMarketCode.TSTORE.equalsIgnoreCase(market)) {
			return (String)getGameDomain().getObject(WmGateGameDomain.WM_GATE_GAMEDOMAIN_TSTORE_REVIEW_URL);
		}
		else if(WmCommonTypes.WmMarketCode.NSTORE.equalsIgnoreCase(market)) {
			return (String)getGameDomain().getObject(WmGateGameDomain.WM_GATE_GAMEDOMAIN_NSTORE_REVIEW_URL);
		}
		else if(WmCommonTypes.WmMarketCode.KAKAOSTORE.equalsIgnoreCase(market)) {
			return (String)getGameDomain().getObject(WmGateGameDomain.WM_GATE_GAMEDOMAIN_KAKAO_REVIEW_URL);
		}
		else {
			return (String)getGameDomain().getObject(WmGateGameDomain.WM_GATE_GAMEDOMAIN_GOOGLESTORE_REVIEW_URL);
		}
	}
}
