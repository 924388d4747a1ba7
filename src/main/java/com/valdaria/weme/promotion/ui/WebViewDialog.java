/*
 * Shows a URL in a full-screen WebView inside a layout with a top bar holding a close button and
 * title. The constructor inflates the layout and wraps the WebView in PlatformWebViewContainer,
 * which registers weme LaunchApp and LaunchMarket handlers that dismiss the dialog before their
 * base handling runs. The title is either hidden or set from the server zone. onCreate starts
 * loading the URL; back steps through web history before dismissing.
 */
package com.valdaria.weme.promotion.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.util.ResourceUtil;
import com.valdaria.weme.web.WebViewContainer;
import com.valdaria.weme.web.protocol.LaunchAppHandler;
import com.valdaria.weme.web.protocol.LaunchMarketHandler;

/**
 * 웹뷰 다이얼로그 표시 클래스.
 * 주어진 URL을 `WebView`로 화면에 표시한다.
 */
class WebViewDialog extends Dialog {
	
	private static final String TAG = "WebDialog";
	
	private final Activity activity;
	private final String webUrl;

	private final View mainView;
	private final WebView webView;
	
	protected WebViewDialog(Activity activity, String webUrl, boolean isShowTitle) {
		
		super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

		this.activity = activity;
		this.webUrl = webUrl;
		mainView = ResourceUtil.getLayout(activity, "weme_platform_view_dialog");
		
		webView = ((WebView) mainView.findViewWithTag("weme_platform_view_dialog_webview"));
				
		// The container is not kept; its constructor is what registers the two weme handlers on
		// this WebView.
		new PlatformWebViewContainer(activity, webView);
		
		// 닫기 버튼 처리
		mainView.findViewWithTag("weme_platform_view_dialog_topbar_close_button")
			.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		// When false, the title view is hidden; when true but WmCore has no instance, the layout's
		// own title text stays.
		if (isShowTitle) {
			// 서버 존에 따라 타이틀 표시 분기
			String title;
			WmCommonTypes.WmServerZone zone = null;
			WmCore core = WmCore.getInstance();
			if (core != null) {
				zone = core.getConfiguration().getServerZone();
				// JP and CJP zones get the Japanese title, US and CUS zones the English one, and
				// any other zone, including null, the Korean one.
				if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_BETA ||
						zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_JP_REAL ||
						zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_BETA ||
						zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CJP_REAL) {
					title = "weme\u30b2\u30fc\u30e0";

				} else if (zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_BETA ||
						zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_US_REAL ||
						zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_BETA ||
						zone == WmCommonTypes.WmServerZone.WM_SERVER_ZONE_CUS_REAL) {

					title = "WeMe Games";
				} else {
					title = "위미게임";
				}

				((TextView) mainView.findViewWithTag("weme_platform_view_dialog_topbar_title_text")).setText(title);
			}
		} else {
			((TextView) mainView.findViewWithTag("weme_platform_view_dialog_topbar_title_text")).setVisibility(View.GONE);
		}
		
		// Uses the platform's stock dialog animation for showing and dismissing.
		getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The WebView already exists from the constructor, so loading can begin before the layout
		// is set as content.
		webView.loadUrl(webUrl);
		setContentView(mainView);

	}
	
	@Override
	public void onBackPressed() {
	 
		// For example, after following two links, two back presses return to the first page and a
		// third dismisses the dialog.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			dismiss();
		}
	    
	}

	/**
	 * Inner, not static, so handleInternal can dismiss the enclosing dialog.
	 */
	private class PlatformLaunchAppHandler extends LaunchAppHandler {

		@Override
		protected ResponseData handleInternal(WebView webView, Uri webUri) {
			// 다이얼로그를 닫고, 처리는 기본에 맡긴다.
			WebViewDialog.this.dismiss();
			// The dialog is dismissed first, then the base handler does the actual app launch and
			// returns its response.
			return super.handleInternal(webView, webUri);
		}
		
	}
	
	private class PlatformLaunchMarketHandler extends LaunchMarketHandler {

		@Override
		protected ResponseData handleInternal(WebView webView, Uri webUri) {
			// 다이얼로그를 닫고, 처리는 기본에 맡긴다.
			WebViewDialog.this.dismiss();
			return super.handleInternal(webView, webUri);
		}
		
	}
	
	private class PlatformWebViewContainer extends WebViewContainer {

		public PlatformWebViewContainer(Activity activity, WebView webView) {
			
			super(activity, webView);
			// Handlers are registered by the pair of the "weme" key and the command name.
			webAppHandlerManager.setWebAppProtocolHandler(
					"weme",
					"LaunchApp",
					new WebViewDialog.PlatformLaunchAppHandler()
			);
			webAppHandlerManager.setWebAppProtocolHandler(
					"weme",
					"LaunchMarket",
					new WebViewDialog.PlatformLaunchMarketHandler()
			);
		}
		
	}
	
}
