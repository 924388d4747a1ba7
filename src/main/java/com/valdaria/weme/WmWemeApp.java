package com.valdaria.weme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.util.AppUtil;
import com.valdaria.weme.util.StringUtil;

public class WmWemeApp {

	private static final String TAG = "WmWemeApp";
	private static final String WEME_APP_PACKAGE_NAME = "com.valdaria.weme";
	private static final String WEME_APP_URL_SCHEME = "weme://execute";

	private WmWemeApp() {
		// do nothing
	}

	/**
	 * 위메이드에서 제공하는 WEME App의 설치되어 있는지 확인한다.
	 * 
	 * @param context{@link Context}
	 * @return true / false
	 */
	public static boolean isInstalled(Context context) {
		return AppUtil.isInstalled(context, WEME_APP_URL_SCHEME);
	}

	/**
	 * 위메이드에서 제공하는 WEME App을 구글플레이에서 확인 할 수 있도록 실행한다.
	 * 
	 * @param context{@link Context}
	 */
	public static void launchMarketApp(Context context) {
		AppUtil.launchViewer(context, "market://details?id=" + WEME_APP_PACKAGE_NAME);
	}

	/**
	 * 위메이드에서 제공하는 WEME App의 Home 화면으로 이동할 수 있도록 URL Scheme을 실행한다.<br>
	 * 해당 WEME App이 실행되어 있지 않다면 실행한다.
	 * 
	 * @param context {@link Context}
	 * @return 실행에 성공 했을경우 true, 실패했을 경우 false
	 */
	public static boolean launchHome(Context context) {
		
		if (!isInstalled(context)) {			
			return false;
		}

		return WmWemeApp.launchApp(context, "home");
	}

	/**
	 * 위메이드에서 제공하는 WEME App의 Game Home 화면으로 이동할 수 있도록 URL Scheme을 실행한다.<br>
	 * 해당 WEME App이 실행되어 있지 않다면 실행한다.
	 * 
	 * @param context {@link Context}
	 * @return 실행에 성공 했을경우 true, 실패했을 경우 false
	 */
	public static boolean launchGameHome(Context context) {
		
		if (!isInstalled(context)) {
			return false;
		}

		return WmWemeApp.launchApp(context, "game.home");
	}

	private static boolean launchApp(Context context, String uri) {
		
		WmCore wmCore = WmCore.getInstance();
		
		// With no core instance nothing is launched, and launchHome and launchGameHome return
		// false.
		if (wmCore == null) {
			return false;
		}

		String platformCode = "9"; // default weme
		String cpCode = wmCore.getConfiguration().getDomain();
		
		// Domains other than "kakao" keep the default platform code "9", matching is
		// case-insensitive, and the "weme" branch only restates that default.
		if ("kakao".equalsIgnoreCase(cpCode)) { // kakao
			
			platformCode = "7";
			
		} else if ("weme".equalsIgnoreCase(cpCode)) { // weme
			
			platformCode = "9";
			
		}
		
		String weme_uri = "wemeui://" + uri;
		weme_uri += "?gameCode=" + wmCore.getConfiguration().getGameCode();
		weme_uri += "&platformCode=" + platformCode;		
		
		// User and player values are only added when authorized and non-null, so the inner URI may
		// carry just gameCode and platformCode.
		if (wmCore.isAuthorized()) {
			
			String accountId = AuthService.getUserId();
			if (accountId != null) {
				weme_uri += "&userId=" + accountId;
			}			
			String playerKey = wmCore.getPlayerKey();
			if (playerKey != null) {
				weme_uri += "&playerKey=" + playerKey;
			}
			
		}
		
		String scheme_data = WmWemeApp.WEME_APP_URL_SCHEME + "?uri=" + StringUtil.getUrlEncodedString(weme_uri);

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(scheme_data));
		// NEW_TASK lets this start from a non-Activity context; CLEAR_TOP brings an existing
		// instance forward instead of stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		WmLog.d(TAG, "launch view: " + i);
		
		context.startActivity(i);
		return true;
	}
}
