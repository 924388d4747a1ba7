package com.valdaria.weme;

import android.app.Activity;

import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.auth.device.WemeDeviceAuthService;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;

/**
 * v.SDK 사용자의 디바이스 인증을 통해 로그인을 하거나 디바이스 변경을 요청할 때 사용하는 APIs 정의 클래스이다.
 */
public class WmDeviceAuth {
	private static final String TAG = "WmDeviceAuth";
	private static final String DOMAIN = "DeviceAuth";

	private WmDeviceAuth() {
	}

	/**
	 * 디바이스인증을 통해 WemeSDK에 로그인한다. 
	 * @param callback WmDeviceLoginCallback
	 */
	public static void loginDevice(final WmDeviceLoginCallback callback) {
		WmLog.d(TAG, "loginDevice");

		ThreadPoolManager.run(new Runnable() {
			public void run() {
				// Device login calls the service directly, without the gate info load or
				// playability check that WmCore.login does.
				final ResponseData responseData = WemeDeviceAuthService.insertDevice();
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						public void run() {
							WmError result = responseData.getResult();
							// The cast requires the response to be a WmAuthData or null.
							WmAuthData data = (WmAuthData) responseData.getResponse();
							callback.onLogin(result, data);
						}
					});
				}
			}
		});
	}

	/**
	 * 로그인 유저가 디바이스 인증으로 로그인했는지 확인한다. Device 인증만 True를 반환한다.
	 * @return true - Device 인증 / false - 그 외 인증으로 로그인 시 
	 */
	public static boolean isDeviceLogin() {
		boolean isDeviceLogin = false;

		// Requires a successful WmCore.start(), because getInstance() is null before that.
		// Auth data that a failed token refresh cleared counts as no device login.
		if (WmCore.getInstance().isAuthorized() && WmCore.getInstance().getAuthData() != null) {
			String authProvider = WmCore.getInstance().getAuthData().getAuthProvider();
			WmLog.d(TAG, "isDeviceLogin> AuthProvider: " + authProvider);

			// The comparison ignores case, and a null provider yields false.
			if ("device".equalsIgnoreCase(authProvider)) {
				isDeviceLogin = true;
			}
		} else {
			WmLog.d(TAG, "isDeviceLogin> NOT LOGIN");
		}

		return isDeviceLogin;
	}

	/**
	 * 디바이스 인증으로 로그인한 계정에 대하여 새로운 디바이스 인증 계정으로 변경을 요청하다.
	 * 
	 * @param activity
	 *            호출하는 액티비티
	 * @param callback
	 *            WmDeviceChangeRequestCallback
	 */
	public static void requestDeviceChange(Activity activity, final WmDeviceChangeRequestCallback callback) {
		WmLog.d(TAG, "requestDeviceChange");

		// Errors are posted to the UI thread. On the device-login path, the service receives the
		// callback itself.
		if (activity == null) {
			WmLog.e(TAG, "requestDeviceChange> activity is null");

			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					public void run() {
						callback.onRequestDeviceChange(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER, "activity is null"), null);
					}
				});
			}
		} else if (isDeviceLogin()) {
			WemeDeviceAuthService.requestDeviceChange(activity, callback);
		} else {
			if (callback != null) {
				UiThreadManager.runOnUiThread(new Runnable() {
					public void run() {
						// Accounts logged in with any other provider get WM_ERR_NOT_SUPPORTED.
						callback.onRequestDeviceChange(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED), null);
					}
				});
			}
		}
	}

	public interface WmDeviceLoginCallback {
		/**
		 * 결과와 사용자 인증 정보를 반환 한다.
		 * @param result WmError
		 * @param data WmAuthData
		 */
		public void onLogin(WmError result, WmAuthData data);
	}

	public interface WmDeviceChangeRequestCallback {
		/**
		 * 결과와 사용자 인증 정보를 반환 한다.
		 * @param result WmError
		 * @param data WmAuthData
		 */
		public void onRequestDeviceChange(WmError result, WmAuthData data);
	}
}
