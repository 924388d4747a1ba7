/*
 * Shows the station promotion exposes in a full-screen translucent dialog whose list has a header
 * with a title and close button, and shows an empty-state text when there are no entries. The
 * constructor inflates the layout and header, stores the list, and records itself in a static
 * field that isShowingDialog reads. onCreate sets the content, wires the close button, picks the
 * title and empty texts by server zone, adds the header and calls initView. initView builds a new
 * adapter on the UI thread. onResume refetches the promotion and calls initView again with the new
 * list.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotionExpose;
import com.valdaria.weme.util.ResourceUtil;

import java.util.List;

/**
 * 스테이션 프로모션 목록을 보여주는 다이얼로그입니다.
 */
public class StationListDialog extends Dialog {
	
	private static final String TAG = "StationListDialog";
	
	/**
	 * Holds the most recently constructed instance, so isShowingDialog reports on that dialog
	 * only.
	 */
	private static Dialog dialog;
	private final Activity activity;
	private final View contentView;
	protected final ListView stationListView;
	protected final TextView emptyTextView;
	protected final View header;

	private List<WmPromotionExpose> stationPromotionList;
	

	StationListDialog(Activity activity, List<WmPromotionExpose> stationPromotionList) {

		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.setOwnerActivity(activity);
		// The animation style is looked up by name at runtime and set on the window attributes
		// before the dialog is shown.
		this.getWindow().getAttributes().windowAnimations = ResourceUtil.getResourceId(getContext(), "weme_station_promotion_window_animations", "style");
		this.activity = activity;

		contentView = ResourceUtil.getLayout(activity, "weme_promotion_ui_station_list_dialog");
		// Views are found by tag, so these tags must match the ones in the inflated layout; a
		// missing tag gives null here.
		stationListView = (ListView) contentView.findViewWithTag("weme_promotion_ui_station_list");
		emptyTextView = (TextView) contentView.findViewWithTag("weme_promotion_ui_station_empty_text");

		//header 생성
		header = ResourceUtil.getLayout(getContext(), "weme_promotion_ui_station_header", null, false);
		this.stationPromotionList = stationPromotionList;
		dialog = this;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WmLog.d(TAG, "onCreate");
		
		setContentView(contentView);
		// The close button is in the header layout, not in contentView, so it is looked up on
		// header.
		header.findViewWithTag("weme_promotion_ui_station_close").setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// 서버 존에 따라 텍스트 표시 분기
		String title;
		String empty;
		// If WmCore has no instance, this block is skipped and the title and empty texts keep
		// whatever the layouts define.
		WmCommonTypes.WmServerZone zone = null;
		WmCore core = WmCore.getInstance();
		if (core != null) {
			zone = core.getConfiguration().getServerZone();
			// JP and CJP zones get Japanese text, US and CUS zones get English, and any other
			// zone, including null, gets Korean.
			if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA ||
					zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL ||
					zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA ||
					zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL ) {
				title = "WEMEプレゼントルーム";
				empty = "イベント準備中です。\n少々お待ちください。";		
			} else if(zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_BETA ||
					zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_REAL ||
					zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA ||
					zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL ) {
				
				title = "WEME Gift";
				empty = "A new event is being prepared.\nThanks for your patience!";		
			} else {
				title = "위미선물방";
				empty = "새로운 이벤트가 준비 중입니다.\n조금만 기다려 주세요!";		
			}

			((TextView) header.findViewWithTag("weme_promotion_ui_station_title")).setText(title);
			emptyTextView.setText(empty);
		}

        // The header is non-selectable, so taps on it are not list item clicks; it is added before
        // initView sets the adapter, which older ListView versions require.
        stationListView.addHeaderView(header, null, false);
		initView();
	}

	/**
	 * The back key is swallowed, so the header close button is the dialog's own way to dismiss it.
	 */
	@Override
	public void onBackPressed() {
		// 백키 입력을 무시한다.
	}

	/**
	 * Dialog has no pause or resume callback, so this and onResume run only when a caller invokes
	 * them.
	 */
	public void onPause() {
		WmLog.d(TAG, "onPause");
	}

	public void onResume() {
		WmLog.d(TAG, "onResume");
		// Each resume fetches the promotion again and rebuilds the list, so the view reflects the
		// latest station expose list; a failed fetch leaves the list as it was.
		WmPromotion.getPromotion(new WmPromotion.WmPromotionCallback() {

			@Override
			public void onResult(WmError result, WmPromotion promotion) {
				// On failure the current list and adapter stay in place.
				if (!result.isSuccess()) {
					WmLog.e(TAG, "Failed to refresh promotion");
					return;
				}

				List<WmPromotionExpose> stationPromotionList = promotion.getStationExposeList();
				// The field is replaced before initView, which reads it inside a UI-thread
				// runnable.
				StationListDialog.this.stationPromotionList = stationPromotionList;
				initView();

			}
		});

	}


	/**
	 * Returns false when no dialog has been constructed yet.
	 */
	public static boolean isShowingDialog() {
		return (dialog != null) ? dialog.isShowing() : false;
	}

	private void initView() {
		
		// Posted to the UI thread because initView is also called from the promotion callback.
		UiThreadManager.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {


				// For example, an empty list makes the empty text visible; the adapter is still
				// set, so the header stays shown.
				if(stationPromotionList.size() != 0) {
					emptyTextView.setVisibility(View.GONE);
				} else {
					emptyTextView.setVisibility(View.VISIBLE);
				}

				// Each call builds a new adapter that replaces the previous one, rather than
				// updating it.
				StationListAdapter adapter = new StationListAdapter(activity, stationPromotionList);
				stationListView.setAdapter(adapter);
			}
		});
		
	}

}
