/*
 * Builds promotion requests and sends each one through TonicService.requestWeme with the fixed
 * scheme and version strings, returning its ResponseData unchanged. The request methods read
 * player, game and configuration values from WmCore when called and put the HTTP method in the
 * header map. They send their parameters either as a query map (info, a GET) or as a body map
 * (action, click, expose, close).
 */
package com.valdaria.weme.promotion;

import android.content.Context;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmSystem;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.service.TonicService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the promotion server requests. All calls except close are scoped to the game and the
 * player key. initialize must run first, because the device key is read from the stored context.
 */
public class PromotionService {
	
	private static final String TAG = "PromotionService";
	
	/**
	 * Action codes that WmPromotion matches case-insensitively and sends back through action on a
	 * worker thread.
	 */
	public static final String EXECUTE_LOGIN = "login";
	public static final String EXECUTE_FIRST_LOGIN = "firstlogin";
	
	private static final String SCHEME = "promotion";
	/**
	 * Every request built here uses this same scheme and version.
	 */
	private static final String VERSION = "whitewine/2.0";
	
	private static Context context;
	
	private PromotionService() {

	}
	
	public static final void initialize(Context context) {
		
		PromotionService.context = context;
	}
	
	/*package*/ static final Context getContext() {
		
		// Returns null before initialize runs. WmPromotion also reads it for AppUtil.isInstalled
		// and the image cache.
		return context;
	}
	
	/*package*/ static final ResponseData info() {
		
		WmLog.d(TAG, "info");
		
		// info assumes WmCore is set up. getPromotion checks that WmCore is initialized and
		// authorized before loadPromotion calls info.
		WmCore coreInstance = WmCore.getInstance();
		
		final String domain = coreInstance.getConfiguration().getDomain();
		final String clientKey = WmSystem.getDeviceKey(getContext());
		final String playerKey = coreInstance.getPlayerKey();
		final String gameCode = coreInstance.getGameId();
		final String marketCode = coreInstance.getConfiguration().getMarketCode();
		
		Map<String, String> queryMap = new LinkedHashMap<String, String>();
		queryMap.put("domain", domain);
		queryMap.put("os", "android");
		queryMap.put("market", marketCode);
		// The display type is fixed here rather than derived from the device screen.
		queryMap.put("displaytype", "android_hdpi");
		queryMap.put("mac", clientKey);		
		
		// With game g1 and player p9 the path is info/games/g1/playerkeys/p9. The action, click
		// and expose paths differ only in their first segment.
		final String action = String.format("%s/games/%s/playerkeys/%s", "info", gameCode, playerKey);
		Map<String, Object> headerMap = new LinkedHashMap<String, Object>();
		headerMap.put("method", "GET");
		// GET carries its parameters in queryMap, so no body is sent.
		Map<String, Object> bodyMap = null;
		
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, action, headerMap, bodyMap, queryMap);
		
		WmLog.d(TAG, "info: " + responseData);
		
		return responseData;
	}
	
	/*package*/ static final ResponseData action(String actionCode) {
		
		WmLog.d(TAG, "action: " + actionCode);
		
		WmCore coreInstance = WmCore.getInstance();
		
		final String clientKey = WmSystem.getDeviceKey(getContext());
		final String playerKey = coreInstance.getPlayerKey();
		final String gameCode = coreInstance.getGameId();
		
		final String action = String.format("%s/games/%s/playerkeys/%s", "action", gameCode, playerKey);
		Map<String, Object> headerMap = new LinkedHashMap<String, Object>();
		headerMap.put("method", "POST");
		Map<String, Object> bodyMap = new LinkedHashMap<String, Object>();
		// The code is sent as received, so a mixed-case code that passed equalsIgnoreCase reaches
		// the server unchanged.
		bodyMap.put("actionCode", actionCode);
		bodyMap.put("mac", clientKey);
		
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, action, headerMap, bodyMap, null);
		
		WmLog.d(TAG, "action: " + responseData);
		
		return responseData;
	}
	
	public static final ResponseData click(long promotionId) {
		
		WmLog.d(TAG, "click: " + promotionId);
		
		WmCore coreInstance = WmCore.getInstance();
		
		final String clientKey = WmSystem.getDeviceKey(getContext());
		final String playerKey = coreInstance.getPlayerKey();
		final String gameCode = coreInstance.getGameId();
		
		final String action = String.format("%s/games/%s/playerkeys/%s", "click", gameCode, playerKey);
		Map<String, Object> headerMap = new LinkedHashMap<String, Object>();
		headerMap.put("method", "PUT");
		Map<String, Object> bodyMap = new LinkedHashMap<String, Object>();
		// The id is boxed as a Long in the body map.
		bodyMap.put("promoId", promotionId);
		bodyMap.put("mac", clientKey);
		
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, action, headerMap, bodyMap, null);
		
		WmLog.d(TAG, "click: " + responseData);
		
		return responseData;
	}
	
	/**
	 * Unlike click, expose sends no device key. The list is passed as given, so an empty list
	 * still makes a request.
	 */
	public static final ResponseData expose(List<Long> promotionIds) {
		
		WmLog.d(TAG, "expose: " + promotionIds);
		
		WmCore coreInstance = WmCore.getInstance();
		
		final String playerKey = coreInstance.getPlayerKey();
		final String gameCode = coreInstance.getGameId();
		
		final String action = String.format("%s/games/%s/playerkeys/%s", "expose", gameCode, playerKey);
		Map<String, Object> headerMap = new LinkedHashMap<String, Object>();
		headerMap.put("method", "PUT");
		Map<String, Object> bodyMap = new LinkedHashMap<String, Object>();
		bodyMap.put("promoIds", promotionIds);
		
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, action, headerMap, bodyMap, null);
		
		WmLog.d(TAG, "expose: " + responseData);
		
		return responseData;
	}
	
	public static final ResponseData close(long promotionId) {
		
		WmLog.d(TAG, "close: " + promotionId);
		
		WmCore coreInstance = WmCore.getInstance();
		
		final String playerKey = coreInstance.getPlayerKey();
		
		// The close path omits the games segment, so player p9 gives close/playerkeys/p9.
		final String action = String.format("%s/playerkeys/%s", "close", playerKey);
		Map<String, Object> headerMap = new LinkedHashMap<String, Object>();
		headerMap.put("method", "POST");
		Map<String, Object> bodyMap = new LinkedHashMap<String, Object>();
		bodyMap.put("promoId", promotionId);
		
		ResponseData responseData = TonicService.requestWeme(SCHEME, VERSION, action, headerMap, bodyMap, null);
		
		WmLog.d(TAG, "close: " + responseData);
		
		return responseData;
	}
}
