package com.valdaria.weme;

import android.app.Activity;
import android.content.Intent;

import com.valdaria.weme.platformview.AgreementWebViewDialog;
import com.valdaria.weme.platformview.PlatformWebViewDialog;
import com.valdaria.weme.util.PreferenceUtil;

import java.util.Map;

/**
 * 플랫폼 뷰 등 Weme 플랫폼 창을 표시한다
 *
 */
public class WmPlatformView {

	private static final String TAG = "WmPlatformView";
	private static final String DOMAIN = "WmPlatformView";
	private static final String PREF_NAME = "WmPlatform";
	static public final int REQUEST_CODE = 128951;	// WmPlatformView
	
	/**
	 * Only the most recent dialog receives forwarded activity results; opening another view
	 * replaces it.
	 */
	private static PlatformWebViewDialog platformViewDialog = null;
	
	/** 어떤 플랫폼 뷰 창을 사용할 것인지 정의한다 */
	public static enum WmPlatformViewType {
		WM_PLATFORM_VIEW_MAIN,
		WM_PLATFORM_VIEW_EVENT,
	}
	
	/** 플랫폼 뷰 Web 창에 대한 콜백 인터페이스인 WmWebViewCallback이다. */
	public static interface WmWebViewCallback {
		/**
		 * 뷰가 닫힐 때 호출되는 콜백 함수
		 */
		public void onResponse(WmError result);
	}
	
	/**
	 * Callback for the agreement dialog, which reports acceptance together with its result.
	 */
	public static interface WmAgreementCallback{
		public void onResponse(boolean isSuccess, WmError result);
	}
	
	private WmPlatformView() {
	}

	/**
	 * 이용약관동의 창을 표시한다.
	 * 
	 * @param activity 플랫폼 창을 표시할 Activity
	 * @param callback 동의 결과를 받는 callback 함수
	 */
	
	static public void showAgreementView(final Activity activity, final WmAgreementCallback callback) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The dialog is created and not stored, so activity results are not forwarded to
				// it.
				new AgreementWebViewDialog(activity, false, callback);
			}
		});
	}
	
	/**
	 * 이용약관동의 필요여부.
	 * @return true : 필요, false : 필요없음
	 */
	
	static public boolean needAgreement(){

		// Agreement is needed only when the gate info carries a policy list; a missing list means
		// no agreement step.
		if (WmCore.getInstance().getGateInfo().getPolicyList() == null){
			return false;
		}
		return true;
	}
	
	/**
	 * 이용약관 동의 여부를 반환한다. 동의가 필요없으면 true.
	 * @return true : 동의함, false : 동의안함
	 */
	static public boolean checkAgreement(){
		// When no agreement is needed this returns true without reading preferences, so the stored
		// value is ignored.
		if(needAgreement() == false) return true;
		final String PREF_KEY = "Agreement";
		
		WmLog.d(TAG, "get Agreement " + PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY));
		// Reads the same "Agreement" key under the "WmPlatform" preferences that setAgreement
		// writes; both must stay in sync.
		return PreferenceUtil.getBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY);
	}
	
	/**
	 * 이용약관 동의 여부를 저장한다.
	 * @param agreement true : 동의함, false : 동의안함
	 */
	static public void setAgreement(boolean agreement){
		WmLog.d(TAG, "set Agreement " + agreement);
		final String PREF_KEY = "Agreement";
		PreferenceUtil.setBoolean(WmCore.getInstance().getContext(), PREF_NAME, PREF_KEY, agreement);
	}
	
	/**
	 * 약관동의 창을 표시한다.
	 * 
	 * @param activity 플랫폼 창을 표시할 Activity
	 * @param callback 약관창 팝업이 닫힐 때 인자로 받는 callback 함수
	 */
	static public void showTermsView(final Activity activity, final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	platformViewDialog = new PlatformWebViewDialog(activity, "Terms", true, null, null, null, callback);
            }
        });
	}
	


	/**
	 * 플랫폼 화면을 표시한다.
	 * 
	 * @param activity 플랫폼 창을 표시할 Activity
	 * @param type 플랫폼 화면의 타입을 지정. 메인 또는 이벤트 화면으로 구성
	 * @param additionalParams 플랫폼 화면에 추가로 넘겨줘야 하는 내용을 지정. 수신 Web 페이지에 파라미터로 전송
	 * @param callback 플랫폼 화면이 닫힐 때 인자로 받는 callback 함수
	 */
	static public void showPlatformView(final Activity activity, final WmPlatformViewType type, final Map<String, String> additionalParams, final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	platformViewDialog = new PlatformWebViewDialog(activity, "Platform", true, type, null, additionalParams, callback);
            }
        });
	}
	
	/**
	 * 결제 내역 창을 표시한다.
	 * 
	 * @param activity 결제 내역 창을 표시할 Activity
	 * @param callback 결제 내역 창이 닫힐 때 인자로 받는 callback 함수
	 */
	static public void showPaymentStatementView(final Activity activity, final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	platformViewDialog = new PlatformWebViewDialog(activity, "Paymentstatement", true, null, null, null, callback);
            }
        });
	}
	

	/**
	 * Weme 친구 초대 창을 표시한다.
	 * 
	 * @param activity Weme 친구 초대창을 표시할 Activity
	 * @param callback Weme 친구 초대창이 닫힐 때 인자로 받는 callback 함수
	 */
	static public void showInviteFriendView(final Activity activity, final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				platformViewDialog = new PlatformWebViewDialog(activity, "InviteFriend", true, null, null, null, callback);
            }
        });
	}
	
	/**
	 * 지정한 URL 페이지를 Web View를 표시한다.
	 * 
	 * @param activity Web View를 표시할 Activity
	 * @param url Web 페이지를 불러올 URL
	 * @param callback Web View 화면이 닫힐 때 호출되는 콜백 함수
	 */
	static public void showWebView(final Activity activity, final String url, final WmWebViewCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	platformViewDialog = new PlatformWebViewDialog(activity, "Custom", true, null, url, null, callback);
            }
        });
	}

	/**
	 * Forwards every result regardless of request code; the view container is left to filter by
	 * code.
	 */
	static public void onActivityResult(int requestCode, int resultCode, Intent data) {
		WmLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);
		
		// With no platform view opened yet, results are dropped.
		if(platformViewDialog != null){
			platformViewDialog.getViewContainer().onActivityResult(requestCode, resultCode, data);
		}
	}
}
