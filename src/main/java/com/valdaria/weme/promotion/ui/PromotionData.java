/*
 * Pairs a promotion's expose data with its loaded image and turns a click into the action its run
 * type asks for. PopupDialog reads the bitmap for each page and calls handleOnClickEvent on image
 * taps and on the more button.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.graphics.Bitmap;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.util.AppUtil;

class PromotionData {
	private final WmPromotionExpose promotionExpose;
	private final Bitmap imageBitmap;

    private static final String TAG = "PromotionData";

	public PromotionData(WmPromotionExpose promotionExpose, Bitmap imageBitmap) {
		this.promotionExpose = promotionExpose;
		this.imageBitmap = imageBitmap;
	}
	
	public WmPromotionExpose getPromotionExpose() {
		return promotionExpose;
	}
	
	public Bitmap getImageBitmap() {
		return imageBitmap;
	}
	
	/**
	 * Market promotions launch the installed app by URL scheme or else open the market URL.
	 * Browser promotions open the link, and webview promotions show it in a WebViewDialog. The
	 * click BI is sent after the dispatch for every run type, including none and unknown ones, and
	 * its result is only logged.
	 */
	void handleOnClickEvent(Activity activity) {
    	WmPromotionExpose.WmPromotionRunType type = promotionExpose.getRunType();
    	WmLog.d(TAG, "handleOnClickEvent: " + type);

    	if (type == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_MARKET) {												
			if (AppUtil.isInstalled(activity, promotionExpose.getUrlScheme())) {
				AppUtil.launchApp(activity, promotionExpose.getUrlScheme());
			} else {
				AppUtil.launchViewer(activity, promotionExpose.getMarketUrl());
			}    		
    	} else if (type == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_BROWSER) {
    		AppUtil.launchViewer(activity, promotionExpose.getLinkUrl());
    	} else if (type == WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_WEBVIEW) {
    		new WebViewDialog(activity, promotionExpose.getLinkUrl(), false).show();
    	} else if (type != WmPromotionExpose.WmPromotionRunType.WM_PROMOTION_RUN_NONE) {
    		WmLog.w(TAG, "handleOnClickEvent: Unknown run type: " + type);
    	}    	
    	
    	getPromotionExpose().sendOnClickedBI(new WmPromotionExpose.WmPromotionBICallback() {
			
			@Override
			public void onSendBI(WmError result) {
		    	WmLog.d(TAG, "sendOnClickedBI: " + result);
			}
		});    	    	
    }
	
}
