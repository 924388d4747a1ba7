package com.valdaria.weme.promotion;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;

import java.util.Map;

/**
 * Promotion Expose 객체.
 * 이를 이용해 Promotion expose 프로모션을 관리할 수 있다.
 * 
 */
public class WmPromotionExpose extends PromotionObject {
    
    private static final String TAG = "WmPromotionExpose";
    
    private final long promotionId;
    private final String exposeGameId;
    private final String actionCode;
    private final String marketUrl;
    private final String urlScheme;
    private final String linkUrl;
    private final String landscapeImageUrl;
    private final String portraitImageUrl;
    private final WmPromotionExposeType exposeType;
    private final WmPromotionBannerPosition bannerPosition;
    private final WmPromotionRunType runType;
    
    private String iconUrl;
    private String exposeMessage;
    private String rewardMessage;
    private String gameName;
    
    /**
     * promotion expose type
     *
     */
    public enum WmPromotionExposeType {
        
        /** 프로모션 타입 : 배너 */
        WM_PROMOTION_EXPOSE_TYPE_BANNER("band"),
        /** 프로모션 타입 : 팝업 */
        WM_PROMOTION_EXPOSE_TYPE_POPUP("popup"),
        /** 프로모션 타입 : 엔딩 팝업 */
        WM_PROMOTION_EXPOSE_TYPE_ENDING_POPUP("ending"),
        /** 프로모션 타입 : 스테이션 */
        WM_PROMOTION_EXPOSE_TYPE_STATION("station");
        
        private final String key;
        
        WmPromotionExposeType(String key) {
            this.key = key;
        }

        private static WmPromotionExposeType getExposeType(String key) {
            for(WmPromotionExposeType value : values()) {
                // Matching ignores case, so "BAND" and "band" both give the banner type; an
                // unknown or null key gives null.
                if( value.key.equalsIgnoreCase(key)) {
                    return value;
                }
            }
            
            return null;
        }
    }
    
    /**
     * promotion expose banner position
     *
     */
    public enum WmPromotionBannerPosition {
        
        /** 프로모션 배너위치 : 화면 상단 */
        WM_PROMOTION_BANNER_POSITION_TOP("top"),
        
        /** 프로모션 배너위치 : 화면 하단*/
        WM_PROMOTION_BANNER_POSITION_BOTTOM("bottom");
        
        private final String key;
        
        WmPromotionBannerPosition(String key) {
            this.key = key;
        }
        
        /**
         * Ignores case; an unknown or null key gives null.
         */
        private static WmPromotionBannerPosition getBannerPosition(String key) {
            for(WmPromotionBannerPosition value : values()) {
                if(value.key.equalsIgnoreCase(key)) {
                    return value;
                }
            }
            
            return null;
        }
    }
    
    /**
     * promotion expose run type
     *
     */
    public enum WmPromotionRunType {
    
        /** 프로모션 실행 타입 : 아무것도 하지 않음 */
        WM_PROMOTION_RUN_NONE("none"),
        /** 프로모션 실행 타입 : 마켓 사이트 */
        WM_PROMOTION_RUN_MARKET("gomarket"),
        /** 프로모션 실행 타입 : WebView */
        WM_PROMOTION_RUN_WEBVIEW("webview"),
        /** 프로모션 실행 타입 : 시스템 웹브라우저 */
        WM_PROMOTION_RUN_BROWSER("browser");
        
        private final String key;
        
        WmPromotionRunType(String key) {
            this.key = key;
        }
        
        
        /**
         * Public because the ending popup also maps its run type through it. Ignores case; unknown
         * or null keys give null rather than WM_PROMOTION_RUN_NONE.
         */
        public static WmPromotionRunType getLaunchType(String key) {
            for(WmPromotionRunType value : values()) {
                if(value.key.equalsIgnoreCase(key)) {
                    return value;
                }
            }
            
            return null;
        }
    }
    
    /**
     * promotion expose banner view orientation
     *
     */
    public enum WmPromotionDisplayOrientation {
        
        /** 프로모션 배너 방향 : 수직 */
        WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT,
        
        /** 프로모션 배너 방향 : 수평 */
        WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE
    }

    /**
     * promotion expose callback.
     */
    public interface WmPromotionBICallback {
        void onSendBI(WmError result);
    }

    
    /**
     * promotion expose 객체 생성할 때 사용한다.
     * @param exposeData WeME server로부터 받은 expose data를 Map 형태로 바꿔서 넣어준다.
     */
    WmPromotionExpose(Map exposeData) {
        super(exposeData);

        WmLog.d(TAG, "WmPromotionExpose: " + exposeData);
        
        // Unboxing cast: a missing "promoId" throws NullPointerException, so every expose payload
        // must carry it as a Long.
        promotionId = (Long) exposeData.get("promoId");
        exposeGameId = (String) exposeData.get("exposeGameId");
        actionCode = (String) exposeData.get("actionCode");
        marketUrl = (String) exposeData.get("marketUrl");
        urlScheme = (String) exposeData.get("urlScheme");
        // The link comes from "link", and image URLs from "vertical" and "horizontal", not from
        // keys named after the fields.
        linkUrl = (String) exposeData.get("link");
        portraitImageUrl = (String) exposeData.get("vertical");
        landscapeImageUrl = (String) exposeData.get("horizontal");
        exposeType = WmPromotionExposeType.getExposeType((String) exposeData.get("exposeType"));
        runType = WmPromotionRunType.getLaunchType((String) exposeData.get("runTypeOnClick"));
        // Position is read only for banner exposes; every other type, including an unrecognised
        // one, gets null whatever "exposePos" holds.
        if (exposeType == WmPromotionExposeType.WM_PROMOTION_EXPOSE_TYPE_BANNER) {
            bannerPosition = WmPromotionBannerPosition.getBannerPosition((String) exposeData.get("exposePos"));
        } else {
            bannerPosition = null;
        }
        
        iconUrl = (String) exposeData.get("icon");
        exposeMessage = (String) exposeData.get("exposeMessage");
        rewardMessage = (String) exposeData.get("rewardMessage");
        gameName = (String) exposeData.get("gameName");
    }
    
    
    /**
     * 프로모션 id를 반환한다.
     * @return 프로모션 id
     */
    public long getPromotionId() {
        return promotionId;
    }

    /**
     * 프로모션과 관련된 게임 id를 반환한다.
     * @return 프로모션과 관련된 게임 id
     */
    public String getExposeGameId() {
        return exposeGameId;
    }
    
    /**
     * 프로모션의 action code를 반환한다.
     * @return action code
     */
    public String getActionCode() {
        return actionCode;
    }
    
    
    /**
     * 게임 마켓 정보를 반환한다.
     * @return 게임 마켓 정보
     */
    public String getMarketUrl() {
        return marketUrl;
    }
    
    
    /**
     * 게임 실행 정보를 반환한다.
     * @return 게임 실행 정보
     */
    public String getUrlScheme() {
        return urlScheme;
    }
    
    
    /**
     * 외부 페이지 오픈 정보를 반환한다.
     * @return 외부 페이지 오픈 정보
     */
    public String getLinkUrl() {
        return linkUrl;
    }
    
    
    /**
     * 배너 타입을 반환한다.
     * @return 배너 타입
     */
    public WmPromotionExposeType getExposeType() {
        return exposeType;
    }
    
    
    /**
     * 프로모션 배너 클릭 시 어떤 action을 취할지에 대한 정보를 반환한다.
     * @return 프로모션 배너 클릭 시 어떤 action을 취할지에 대한 정보
     */
    public WmPromotionRunType getRunType() {
        return runType;
    }
    
    
    /**
     * 화면 방향에 따른 image를 반환한다.
     * 이미지가 없는 경우는 null을 반환한다.
     * @param displayOrientation 가로, 세로
     * @return 화면 방향에 따른 image
     */
    public String getImageUrl(WmPromotionDisplayOrientation displayOrientation) {
        // Null for a null orientation or when the matching image was absent from the data.
        String imageUrl = null;
        
        if (displayOrientation == WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT) {
            imageUrl = portraitImageUrl;
        } else if (displayOrientation == WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE) {
            imageUrl = landscapeImageUrl;
        }
        
        return imageUrl;
    }
    
    
    /**
     * 배너 위치를 반환한다.<br>
     * 배너 타입이 {@link WmPromotionExposeType#WM_PROMOTION_EXPOSE_TYPE_BANNER} 일 때, 배너 위치를 반환한다.<br>
     * 배너 타입이 {@link WmPromotionExposeType#WM_PROMOTION_EXPOSE_TYPE_BANNER} 가 아닐 때, null을 반환한다.
     * @return 배너 위치 정보
     */
    public WmPromotionBannerPosition getBannerPosition() {
        return bannerPosition;
    }
    
    
    /**
     * 배너 아이콘 정보를 반환한다.
     * @return 배너 아이콘 정보
     */
    public String getIconUrl() {
        return iconUrl;
    }
    
    /**
     * 배너 해당 메시지 정보를 반환한다.
     * @return 배너 메시지 정보
     */
    public String getExposeMessage() {
        return exposeMessage;
    }
    
    
    public String getRewardMessage() {
        return rewardMessage;
    }
    
    public String getGameName() {
        return gameName;
    }
    
    
    /**
     * 프로모션 광고 클릭 시 bi 전송한다.
     * @param callback 프로모션 클릭 시 bi 전송 처리 결과 콜백. null이 아니면 bi 전송 처리 후,
     *                  요청 결과를 {@link WmPromotionBICallback#onSendBI(WmError)}로 알려준다.
     */
    public void sendOnClickedBI(final WmPromotionBICallback callback) {
        // The click request blocks, so it runs on a pool thread; the result is posted to the UI
        // thread only if a callback was given.
        ThreadPoolManager.run(new Runnable() {
            public void run() {
                // Sent even with a null callback; only the notification is skipped.
                final ResponseData responseData = PromotionService.click(promotionId);
                
                if (callback != null) {
                    UiThreadManager.runOnUiThread(new Runnable() {
                        public void run() {
                            callback.onSendBI(responseData.getResult());
                        }
                    });
                }
            }
        });
    }
    
    
    @Override
    public String toString() {
        return "WmPromotionExpose [promotionId=" + promotionId
                + ", exposeGameId=" + exposeGameId + ", actionCode="
                + actionCode + ", marketUrl=" + marketUrl + ", urlScheme="
                + urlScheme + ", linkUrl=" + linkUrl + ", landscapeImageUrl="
                + landscapeImageUrl + ", portraitImageUrl=" + portraitImageUrl
                + ", exposeType=" + exposeType + ", bannerPosition="
                + bannerPosition + ", runType=" + runType + " iconUrl="
                + iconUrl + " exposeMessage=" + exposeMessage + " rewardMessage="
                + rewardMessage + " gameName=" + gameName + "]";
    }
}
