package com.valdaria.weme.promotion;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;

import java.util.Map;

/**
 * Promotion Complete 객체.
 * 이를 이용해 Promotion Completed 프로모션을 관리할 수 있다.
 * 
 */
public class WmPromotionCompleted extends PromotionObject {
    
    private static final String TAG = "WmPromotionCompleted";

    private final long promotionId;
    private final long completeTime;
    private final String message;
    

    /**
     * promotion completed callback.
     */
    public interface WmPromotionCompletedCallback {
        void onClose(WmError result);
    }
    
    /**
     * promotion completed 객체 생성할 때 사용한다.
     * @param completedData WeME server로부터 받은 completed data를 Map 형태로 바꿔서 넣어준다.
     */
    WmPromotionCompleted(Map completedData) {
        super(completedData);
        
        WmLog.d(TAG, "WmPromotionCompleted: " + completedData);
        
        // Unboxing casts: a missing "promoId" or "completeTime" key throws NullPointerException
        // here, and a value parsed as another numeric type throws ClassCastException.
        promotionId = (Long) completedData.get("promoId");
        completeTime = (Long) completedData.get("completeTime");
        message = (String) completedData.get("message");
    }
    

    /**
     * 프로모션 id를 반환한다.
     * @return 프로모션 id
     */
    public long getPromotionId() {
        return promotionId;
    }
    
    
    
    /**
     * 프로모션이 완료된 시간을 반환한다.
     * @return 프로모션이 완료된 시간
     */
    public long getCompleteTime() {
        return completeTime;
    }
    
    /**
     * 프로모션 완료 메시지를 반환한다.
     * @return 프로모션 완료 메시지
     */
    public String getMessage() {
        return message;
    }
    

    /**
     * promotion completed 창을 닫는다.
     * @param callback 닫기 처리 결과 콜백. null이 아니면 promotion completed 창을 닫고난 후,
     *                  요청 결과를 {@link WmPromotionCompletedCallback#onClose(WmError)}로 알려준다.
     */
    public void closePromotion(final WmPromotionCompletedCallback callback) {
        ThreadPoolManager.run(new Runnable() {
            public void run() {
                // Runs on a pool thread because the close request blocks; the result is handed to
                // the UI thread only afterwards.
                final ResponseData responseData = PromotionService.close(promotionId);
                
                // With a null callback the close request is still sent; only the notification is
                // skipped.
                if (callback != null) {
                    UiThreadManager.runOnUiThread(new Runnable() {
                        public void run() {
                            // Delivered on the UI thread so the callback may touch views directly.
                            callback.onClose(responseData.getResult());
                        }
                    });
                }
            }
        });
    }
    
    
    @Override
    public String toString() {
        return "WmPromotionCompleted [promotionId=" + promotionId
                + ", completeTime=" + completeTime + ", message=" + message
                + "]";
    }
    

}
