package com.valdaria.weme;

import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.service.PushService;

/**
 * Push 수신 옵션을 요청한다.
 *
 */
public class WmPushService {

	public static interface WmRequestAllowPushMessageCallback {
		/**
		 * 전송 옵션하고 수신된 결과를 처리하는 콜백 함수
		 * 
		 * @param result 옵션 결과
		 */
		public void onResponseAllowPushMessage(WmError result);
	}
	
	private WmPushService() {
	}
	
	/**
	 * Push Message 전송 여부를 요청한다.
	 * 
	 * @param allowPush 전송 여부
	 * @param callback 전송 결과를 콜백.
	 */
	static public void requestAllowPushMessage(final boolean allowPush, final WmRequestAllowPushMessageCallback callback) {
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread because the request blocks; the callback is then posted to
				// the UI thread.
				final ResponseData responseData = PushService.setAllowPush(allowPush);
				
				// A null callback is allowed: the request is still sent and its result is
				// discarded.
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponseAllowPushMessage(responseData.getResult());
						}
					});
				}
			}
		});
	}
	
	
	/**
	 * Push Message 야간 전송 여부를 요청한다.
	 * 
	 * @param allowPush 야간 전송 여부
	 * @param callback 전송 결과를 콜백.
	 */
	static public void requestAllowPushAtNight(final boolean allowPush, final WmRequestAllowPushMessageCallback callback) {
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Same flow as requestAllowPushMessage, but for the night-time setting, and it
				// shares the same callback type.
				final ResponseData responseData = PushService.setAllowPushAtNight(allowPush);
				
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponseAllowPushMessage(responseData.getResult());
						}
					});
				}
			}
		});
	}
	
	
	/**
	 * 광고성 Push Message 전송 여부를 요청한다.
	 * 
	 * @param allowPush 전송 여부
	 * @param callback 전송 결과를 콜백.
	 */
	static public void requestAllowPushAdvertisement(final boolean allowPush, final WmRequestAllowPushMessageCallback callback) {
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Same flow as requestAllowPushMessage, but for the advertisement setting.
				final ResponseData responseData = PushService.setAllowPushAdvertisement(allowPush);
				
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponseAllowPushMessage(responseData.getResult());
						}
					});
				}
			}
		});
	}
	
	
	/**
	 * Push Message 전송 여부를 반환한다.
	 * 
	 * @return Push Message 전송 여부
	 */
	static public boolean isAllowPushMessage() {
		// Returns directly on the caller's thread, unlike the request methods, which run on the
		// pool.
		return PushService.isAllowPush();
	}
	
	
	/**
	 * Push Message 야간 전송 여부를 반환한다.
	 * 
	 * @return Push Message 야간 전송 여부
	 */
	static public boolean isAllowPushAtNight() {
		return PushService.isAllowPushAtNight();
	}
	
	
	/**
	 * 광고성 Push Message 전송 여부를 반환한다.
	 * 
	 * @return 광고성 Push Message 전송 여부
	 */
	static public boolean isAllowPushAdvertisement() {
		return PushService.isAllowPushAdvertisement();
	}
}
