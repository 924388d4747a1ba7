/*
 * Fetches the ending-popup promotion for the current game and keeps the server response in one
 * static field shared by all callers. Each successful fetch wraps that response in a new popup
 * object, which is handed to the caller on the UI thread. getEndingPopupPromotion checks
 * initialization, then login, then client test mode, and reports the first failure through
 * performEndingPopupCallback without sending a request. Otherwise a pooled thread, holding the
 * class lock, reuses the cached response or asks the server for one. expireEndingPopupPromotion
 * clears the cache under the same lock, and the accessors read keys from the endingBannerInfo map
 * obtained through getObject.
 */
package com.valdaria.weme.promotion;

import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.WmGateTypes;
import com.valdaria.weme.service.TonicService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class WmPromotionEndingPopup extends PromotionObject {
    
    private static final String TAG = "WmPromotionEndingPopup";
    private static final String DOMAIN = "PromotionEndingPopup";
    
    /**
     * Read and written only inside blocks synchronized on the class object; a successful response
     * stays cached until expireEndingPopupPromotion clears it.
     */
    private static ResponseData responseData;
    
    /**
     * ending popup promotion callback
     */
    public interface WmEndingPopupPromotionCallback {
        void onResult(WmError error, WmPromotionEndingPopup promotion);
    }
    
    /**
     * 생성자
     * 
     */
    private WmPromotionEndingPopup(Map exposeData) {
        super(exposeData);
        WmLog.d(TAG, "WmPromotionEndingPopup: " + exposeData);
        
        // Missing sections are only logged and construction still succeeds; the banner accessors
        // then return null.
        Object endingBannerInfo = getObject("endingBannerInfo");
        if (endingBannerInfo == null) {
            WmLog.e(TAG, "endingBannerInfo is null");
        }
        
        Object recommendGameList = getObject("recommendGameList");
        if (recommendGameList == null) {
            WmLog.e(TAG, "recommendGameList is null");
        }
    }
    
    
    /**
     * promotion ending popup 정보를 받아 객체를 생성하여 콜백 함수로 넘겨준다.
     * @param callback ending popup promotion callback
     */
    public static void getEndingPopupPromotion(final WmEndingPopupPromotionCallback callback) {
        WmLog.d(TAG, "getEndingPopupPromotion");

        /* check WeME core initialize */
        if (WmCore.getInstance() == null) {
            WmLog.d(TAG, "getEndingPopupPromotion: Not Initialized");
            // The checks run in this order, so the later branches call getInstance() only after it
            // is known to be non-null; every failure branch passes a null popup to the callback.
            performEndingPopupCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED), null);
            
        }
        
        /* Check login state */
        else if (!WmCore.getInstance().isAuthorized()) {
            WmLog.d(TAG, "getEndingPopupPromotion: Not Login");
            performEndingPopupCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE), null);
        }
        
        /* check client test mode */
        else if (WmCore.getInstance().getGateInfo().getClient().getStatus() == WmGateTypes.WmGateServiceStatus.WM_GATE_SERVICE_TEST) {
            WmLog.d(TAG, "getEndingPopupPromotion: client Status Test");
            performEndingPopupCallback(callback, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PROMOTION), null);
        }
        
        /* 정상일 경우 */
        else {
            // The lock is held across the network request, so concurrent calls wait and then reuse
            // the cached response instead of sending duplicate requests.
            ThreadPoolManager.run(new Runnable() {
                @Override
                public void run() {
                    synchronized (WmPromotionEndingPopup.class) {
                        if (responseData == null) {
                            WmLog.d(TAG, "getEndingPopupPromotion: request ending popup promotion data");
                            // A failed response is dropped after its callback below, so the next
                            // call asks the server again.
                            responseData = requestEndingPopupPromotion();
                        }
                        
                        WmLog.d(TAG, "getEndingPopupPromotion: response: " + responseData.getResult());
                        
                        WmPromotionEndingPopup wmPopup = null;
                        // Each successful call builds a fresh popup object from the same cached
                        // map, so two calls get distinct objects over identical data.
                        if (responseData.getResult().isSuccess()) {
                            Map promotion = (Map) responseData.getResponse();
                            wmPopup = new WmPromotionEndingPopup(promotion);
                            performEndingPopupCallback(callback, responseData.getResult(), wmPopup);
                            
                        } else {
                            WmLog.e(TAG, "getEndingPopupPromotion: failed to load ending popup promotion");
                            performEndingPopupCallback(callback, responseData.getResult(), wmPopup);
                            // The failed result was already captured as a final argument of the
                            // posted callback, so clearing the cache here does not change what the
                            // caller receives.
                            responseData = null;
                        }
                    }

                }
            });
        }
    }
    
    
    /**
     * Takes the same lock as the fetch, so a clear issued during a request waits until that
     * request's callback has been posted; the next getEndingPopupPromotion call then requests
     * fresh data.
     */
    public static final void expireEndingPopupPromotion() {
        synchronized (WmPromotionEndingPopup.class) {
            responseData = null;
        }
    }
    
    
    /**
     * promotion id를 반환한다.
     * @return promotion id.
     */
    public Long getPromotionId() {
        Map<String, Object> endingBannerInfo = getEndingBannerInfo();
        // Reads the key exposeId from the banner map and casts it to Long; returns null when the
        // banner map is absent.
        return endingBannerInfo == null ? null : (Long) endingBannerInfo.get("exposeId");
    }
    
    /**
     * orientation에 따른 image url을 반환한다.
     * 이미지가 없는 경우는 null을 반환한다.
     * @param orientation 화면 방향
     * @return orientation에 따른 image url
     */
    public String getImageUrl(WmPromotionExpose.WmPromotionDisplayOrientation orientation) {
        String imageUrl = null;
        
        Map<String, Object> endingBannerInfo = getEndingBannerInfo();
        if (endingBannerInfo != null) {
            // A null orientation, or one matching neither branch, leaves imageUrl null, and so
            // does a missing banner map.
            if (orientation == WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
                imageUrl = (String) endingBannerInfo.get("vertical");
            } else if (orientation == WmPromotionExpose.WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE) {
                imageUrl = (String) endingBannerInfo.get("horizontal");
            }
        }
        
        return imageUrl;
    }
    
    
    /**
     * run type을 반환한다.
     * @return run type
     */
    public WmPromotionExpose.WmPromotionRunType getRunType() {
        Map<String, Object> endingBannerInfo = getEndingBannerInfo();
        // getLaunchType compares keys ignoring case, so "WebView" maps to
        // WM_PROMOTION_RUN_WEBVIEW; an unknown or missing value yields null.
        return endingBannerInfo == null ? null : WmPromotionExpose.WmPromotionRunType.getLaunchType((String) endingBannerInfo.get("runTypeOnClick"));
    }
    
    /**
     * link url을 반환한다.
     * @return link 정보를 반환한다.
     */
    public String getLinkUrl() {
        Map<String, Object> endingBannerInfo = getEndingBannerInfo();
        return endingBannerInfo == null ? null : (String) endingBannerInfo.get("link");
    }
    

    /**
     * market url을 반환한다.
     * @return market url 정보를 반환한다.
     */
    public String getMarketUrl() {
        Map<String, Object> endingBannerInfo = getEndingBannerInfo();
        return endingBannerInfo == null ? null : (String) endingBannerInfo.get("linkMarket");
    }
    
    
    /**
     * url scheme을 반환한다.
     * @return url scheme 정보를 반환한다.
     */
    public String getUrlScheme() {
        Map<String, Object> endingBannerInfo = getEndingBannerInfo();
        return endingBannerInfo == null ? null : (String) endingBannerInfo.get("linkScheme");
    }
    
    
    /**
     * Unchecked cast of the stored entry; every banner accessor goes through here, so one missing
     * key makes all of them return null.
     */
    public Map<String, Object> getEndingBannerInfo() {
        return (Map<String, Object>) getObject("endingBannerInfo");
    }
    
    
    /**
     * Unchecked cast of the stored entry; the constructor only logs when it is null, so callers
     * must handle a null list.
     */
    public ArrayList<Map<String, Object>> getRecommendGameList() {
        return (ArrayList<Map<String, Object>>) getObject("recommendGameList");
    }
    
    
    /**
     * promotion ending popup을 요청한다.
     * @return promotion ending popup 요청 결과
     */
    private final static ResponseData requestEndingPopupPromotion() {
        
        // This local TAG shadows the class field, so the next line names the class tag explicitly
        // while later logs use this service tag.
        final String TAG = "EndingPopupPromotionService";
        
        WmLog.d(WmPromotionEndingPopup.TAG, TAG);
        
        WmCore wm = WmCore.getInstance();
        // Relies on an initialized WmCore; the only caller runs this after getEndingPopupPromotion
        // has checked initialization and login.
        String gameId =  wm.getGameId();
        
        /* ending/games/{gameId} */
        String api = String.format("%s/games/%s", "ending", gameId);
        
        Map<String, Object> header = new LinkedHashMap<String, Object>();
        // The header map carries only the HTTP method; both trailing arguments of the request are
        // null.
        header.put("method", "GET");
        
        ResponseData response = TonicService.requestWeme("banner", "banner/1.0", api, header, null, null);
        WmLog.d(TAG, "requestEndingPopupPromotion: "  + response);
        
        return response;
    }
    
    /**
     * With a null callback the result is dropped; otherwise delivery is posted through
     * UiThreadManager rather than run on the pool thread that produced it.
     */
    private final static void performEndingPopupCallback(final WmEndingPopupPromotionCallback callback, final WmError result, final WmPromotionEndingPopup wmPopup) {
        if (callback != null) {
            UiThreadManager.runOnUiThread(new Runnable() {
                public void run() {
                    callback.onResult(result, wmPopup);
                }
            });
        }
    }
    
}
