package com.valdaria.weme.promotion;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Platform promotion
 *
 */
public class WmPromotion extends PromotionObject {

	private static final String TAG = "WmPromotion";
	
	private static final String DOMAIN = "Promotion";
	
	private static WmPromotion cachedPromotion = null;

	private final List<WmPromotionAction> actionList = new ArrayList<WmPromotionAction>();
	private final List<WmPromotionExpose> bannerExposeList = new ArrayList<WmPromotionExpose>();
	private final List<WmPromotionExpose> popupExposeList = new ArrayList<WmPromotionExpose>();
	private final List<WmPromotionExpose> stationExposeList = new ArrayList<WmPromotionExpose>();
	private final List<WmPromotionCompleted> completedList = new ArrayList<WmPromotionCompleted>();

	/**
	 * Splits the server response into per-type lists. Throws when any of the three lists is
	 * missing (null iteration) or when an expose has an unknown type. loadPromotion reports either
	 * case as a parse failure.
	 */
	private WmPromotion(Map responseBody) {
		
		super(responseBody);
		
		WmLog.d(TAG, "WmPromotion: " + responseBody);
		
		List<Map> actionResponseList = (List<Map>)responseBody.get("actionList");
		List<Map> completeResponseList = (List<Map>)responseBody.get("completeList");
		List<Map> exposeResponseList = (List<Map>)responseBody.get("exposeList");
		
		boolean sendFirstLogin = false;
		boolean sendLogin = false;
		
		// divide actionList info by action code 
		for(Map actionResponse : actionResponseList) {
			
			WmPromotionAction promotionAction = new WmPromotionAction(actionResponse);
			final String actionCode = promotionAction.getActionCode();
			
			// Action codes are compared ignoring case. The firstlogin and login actions are
			// reported to the server at most once per parse and are never kept in actionList.
			if(PromotionService.EXECUTE_FIRST_LOGIN.equalsIgnoreCase(actionCode)) {
				
				// The firstlogin report is only sent when AuthService reports a first login;
				// otherwise the entry is simply dropped.
				if( AuthService.isFirstLogin() && !sendFirstLogin) {
					
					sendFirstLogin = true;
								
					ThreadPoolManager.run(new Runnable() {
							
						@Override
						public void run() {
							
							// actionCode is final, so the background task can capture it.
							ResponseData responseData = PromotionService.action(actionCode);
							WmLog.d(TAG, "Send First Login Action: " + responseData);
						}
					});
				}

			} else if(PromotionService.EXECUTE_LOGIN.equalsIgnoreCase(actionCode)) {
				if( !sendLogin ) {
					sendLogin = true;
					
					ThreadPoolManager.run(new Runnable() {
						
						@Override
						public void run() {
							
							ResponseData responseData = PromotionService.action(actionCode);
							WmLog.d(TAG, "Send Login Action: " + responseData);
						}
					});
				}
			} else {
				this.actionList.add(promotionAction);
			}
		}
	
		// set completed list
		for(Map completeResponse : completeResponseList) {
			
			this.completedList.add(new WmPromotionCompleted(completeResponse));
		}

		// separate expose list by type
		for(Map exposeResponse : exposeResponseList) {
			
			WmPromotionExpose promotionExpose = new WmPromotionExpose(exposeResponse);
			
			// 퍼스트 로긴 타입인 홍보정보가 이미 인스톨된 경우 스킵 처리 
			if(PromotionService.EXECUTE_FIRST_LOGIN.equalsIgnoreCase(promotionExpose.getActionCode()) && 
					AppUtil.isInstalled(PromotionService.getContext(), promotionExpose.getUrlScheme())) {
				WmLog.d(TAG, "Skip First Login Promotion: " + promotionExpose);
				continue;
			}
			
			WmPromotionExpose.WmPromotionExposeType promotionExposeType = promotionExpose.getExposeType();
			
			if(promotionExposeType == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_BANNER) {
				
				this.bannerExposeList.add(promotionExpose);
			} else if(promotionExposeType == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_POPUP) {
				
				this.popupExposeList.add(promotionExpose);
			} else if(promotionExposeType == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_ENDING_POPUP) {
				// 종료팝업은 사라지는 타입이기 때문에 해당되는 홍보는 스킵처리
				WmLog.e(TAG, "This promotion is skipped because of being deprecated : " + promotionExpose);
				continue;				
			} else if(promotionExposeType == WmPromotionExpose.WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_STATION) {
				// 스테이션 홍보정보 중 이미 인스톨된 앱에 대해서는 스킵 처리 
				if(AppUtil.isInstalled(PromotionService.getContext(), promotionExpose.getUrlScheme())) {
					
					WmLog.d(TAG, "This promotion is skipped because of already installed app: " + promotionExpose);
				} else {
					
					this.stationExposeList.add(promotionExpose);
				}
			} else {
				
				// This exception ends construction, so the whole response is rejected, not just
				// this entry.
				throw new RuntimeException("Invaild Expose Type: " + promotionExposeType);
			}
		}
	}
	
	/**
	 * 퍼사드 용도 홍보정보 획득 메쏘드 
	 * 사용시 먼저 WEME 가 초기화 되어 있어야 함 
	 * @param callback 비동기 로직의 결과를 전달받을 콜백  
	 */
	public static final void getPromotion(final WmPromotionCallback callback) {
		
		WmLog.d(TAG, "getPromotion");
		
		if(WmCore.getInstance() == null) {
			
			// 초기화 되지 않음
			WmLog.d(TAG, "getPromotion: Not Initialized");
			// All checks report through the callback on the UI thread and never throw back to the
			// caller.
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED), null);
			return;
		} else if(!WmCore.getInstance().isAuthorized()) {
			
			// 로긴 되지 않음
			WmLog.d(TAG, "getPromotion: Not Login");
			performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE), null);
			return;
		}
		
		// 서비스 테스트인 경우 빈 정보 객체 전달
		if(WmCore.getInstance().getGateInfo().getClient().getStatus() == WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_TEST) {
			
			WmLog.d(TAG, "getPromotion: client Status Test ");
			
			createEmptyPromotion();
			performCallback(callback, WmError.getSuccessResult(DOMAIN), cachedPromotion);
			
			return;
		}
		
		// The lock only covers the check and the scheduling. loadPromotion sets cachedPromotion on
		// a pool thread, so two calls close together can both start a load.
		synchronized(WmPromotion.class) {
			
			if(cachedPromotion == null) {
				
				WmLog.d(TAG, "getPromotion: Get Data");
				
				loadPromotion(callback);
			} else {
				
				WmLog.d(TAG, "getPromotion: Return Cached Data");
				
				performCallback(callback, WmError.getSuccessResult(DOMAIN), cachedPromotion);
			}
		}
	}
	
	/**
	 * 로컬 홍보정보 캐시 만료 함수 
	 * 메모리 상에 캐쉬된 기존 홍보정보를 사라지게 함 
	 */
	public static final void expirePromotion() {
		
		// Drops only the in-memory copy. Image files stay on disk until the next successful load
		// sweeps them.
		synchronized(WmPromotion.class) {
			
			cachedPromotion = null;
		}
	}
	
	/**
	 * 퍼사드 용도 홍보정보 갱신 메쏘드
	 * 기존 메모리 상에 캐쉬된 홍보정보를 만료 후 서버로부터 새로 가져옴
	 * @param callback 비동기 로직의 결과를 전달받을 콜백  
	 */
	public static final void refreshPromotion(final WmPromotionCallback callback) {
		
		WmLog.d(TAG, "refreshPromotion");
		
		// Expire happens first so that getPromotion goes to the server instead of returning the
		// old object.
		expirePromotion();
		getPromotion(callback);
	}
	
	
	/**
	 * 특정 시점에 수행되어야 하는 홍보정보(액션 코드가 있는)에 대해서 획득 메쏘드 
	 * @return 특정 시점에 수행되어야 하는 홍보정보(액션 코드가 있는) 리스트
	 */
	public List<WmPromotionAction> getActionList() {
		
		// Each getter returns a copy, so callers cannot change the cached promotion's lists.
		return new ArrayList<WmPromotionAction>(actionList);
	}
	
	/**
	 * 배너 타입 홍보정보 획득 메쏘드
	 * @return 배너 타입 홍보정보 리스트
	 */
	public List<WmPromotionExpose> getBannerExposeList() {
		
		return new ArrayList<WmPromotionExpose>(bannerExposeList);
	}
	
	/**
	 * 팝업 타입 홍보정보 획득 메쏘드
	 * @return 팝업 타입 홍보정보 리스트
	 */
	public List<WmPromotionExpose> getPopupExposeList() {
		
		return new ArrayList<WmPromotionExpose>(popupExposeList);
	}
	
	/**
	 * 스테이션 타입 홍보정보 획득 메쏘드
	 * @return 스테이션 타입 홍보정보 리스트
	 */
	public List<WmPromotionExpose> getStationExposeList() {
		
		return new ArrayList<WmPromotionExpose>(stationExposeList);
	}
	
	/**
	 * 달성 미션 홍보 정보 획득 메쏘드
	 * @return 달성 미션 홍보 정보 리스트
	 */
	public List<WmPromotionCompleted> getCompletedList() {
		
		return new ArrayList<WmPromotionCompleted>(completedList);
	}
	
	/**
	 * 홍보정보 로그 전송 메쏘드 
	 * @param promotions 홍보정보 항목 
	 * @param callback 홍보정보 로그 전송 결과를 전달받을 콜백
	 */
	public static final void logExposes(final List<WmPromotionExpose> promotions, final WmPromotionLogCallback callback) {
		
		ThreadPoolManager.run(new Runnable() {
			
			@Override
			public void run() {
				
				ArrayList<Long> promotionIdsList = new ArrayList<Long>();
								
				// Iterates the caller's list on a pool thread, so that list must not change until
				// the task has run.
				for(WmPromotionExpose expose : promotions) {
					
					promotionIdsList.add(expose.getPromotionId());
				}
				
				final ResponseData responseData = PromotionService.expose(promotionIdsList);
				
				if(callback != null) {
					
					UiThreadManager.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							callback.onLog(responseData.getResult());
						}
					});					
				}
			}
		});
	}
	
	@Override
	public String toString() {
		return "WmPromotion [actionList=" + actionList + ", bannerExposeList=" + bannerExposeList + ", popupExposeList="
				+ popupExposeList + ", stationExposeList=" + stationExposeList + ", completedList=" + completedList
				+ "]";
	}
	
	private static void loadPromotion(final WmPromotionCallback callback) {
		
		WmLog.d(TAG, "loadPromotion");
		
		ThreadPoolManager.run(new Runnable() {
			
			@Override
			public void run() {
				
				ResponseData responseData = PromotionService.info();
				WmError result = responseData.getResult();
				
				WmLog.d(TAG, "loadPromotion: " + result);
				
				// request failed
				if(!result.isSuccess()) {
					
					performCallback(callback, result, null);
					return;
				}
				
				// parsing failed
				try {
					
					// The new object is cached before the image sweep. If the sweep throws, a
					// parse error is reported, but the cached object stays in place.
					cachedPromotion = new WmPromotion((Map)responseData.getResponse());
					// Runs after each load, so image files for promotions that are no longer
					// exposed get deleted.
					PromotionImageCacheManager.initialize(PromotionService.getContext(), cachedPromotion);
				} catch(Exception e) {
					
					WmLog.e(TAG, e.toString(), e);
					
					performCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_PARSING_FAILURE), null);
					return;
				}
				
				// success
				performCallback(callback, WmError.getSuccessResult(DOMAIN), cachedPromotion);				
			}
		});	
	}
	
	private static final void createEmptyPromotion() {
		
		WmLog.d(TAG, "createEmptyPromotion");
		
		Map<String, List<Map>> promotionData = new HashMap<String, List<Map>>();
		promotionData.put("actionList", new ArrayList<Map>());
		promotionData.put("completeList", new ArrayList<Map>());
		promotionData.put("exposeList", new ArrayList<Map>());
		
		cachedPromotion = new WmPromotion(promotionData);			
	}
	
	/**
	 * Does nothing when callback is null. Otherwise it always delivers on the UI thread, even when
	 * called from the UI thread.
	 */
	private static final void performCallback(final WmPromotionCallback callback, final WmError error, final WmPromotion promotion) {
		
		if(callback != null) {
			
			UiThreadManager.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					callback.onResult(error, promotion);					
				}
			});
		}
	}
	
	public static interface WmPromotionCallback {
		
		/**
		 * 홍보정보 획득 콜백
		 * @param result 에러 정보
		 * @param promotion 홍보정보 객체
		 */
		public void onResult(WmError result, WmPromotion promotion);
	}
	
	public static interface WmPromotionLogCallback {
		
		/**
		 * 홍보정보 로그 전송 콜백
		 * @param result 에러 정보
		 */
		public void onLog(WmError result);
	}
}
