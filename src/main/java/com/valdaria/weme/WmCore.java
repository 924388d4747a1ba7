package com.valdaria.weme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.common.HttpManager;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.SdkManager;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.gate.GateInfoManager;
import com.valdaria.weme.gate.info.WmGateInfo;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.server.TonicResponseData;
import com.valdaria.weme.service.InstallReferrerService;
import com.valdaria.weme.service.PresenceService;
import com.valdaria.weme.service.PushService;
import com.valdaria.weme.service.TonicService;

import java.util.Date;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * v.SDK의 기본 진입점으로 모든 기능을 이용하기 위해 가장 먼저 수행되어야 하는 클래스이다. 다른 클래스 메서드를 호출하기 전에 WmCore 클래스를 통해서 SDK 시작과 로그인이
 * 이루어져야 하며, WmCore 클래스의 정적 메서드인 getInstance() 메서드를 통해 WmCore 인스턴스를 얻어서 다양한 기능을 사용할 수 있다.
 */
public class WmCore {
	private static final String TAG = "WmCore";
	private static final String DOMAIN = "WmCore";

	/**
	 * Guards start() so only one WmCore is built at a time. getInstance() and the background start
	 * task do not take this lock.
	 */
	private static final Object lock = new Object();
	private static WmCore instance;
	// The default handler from before any WmCore was built, to which uncaught exceptions are passed on.
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	private final Context context;
	private final WmConfiguration configuration;
	private final GateInfoManager gateInfoManager;
	/**
	 * This is static, so a Bundle set before start() is kept across later start() calls. Only a
	 * successful BI POST clears it.
	 */
	private static Bundle wmBundle = null;

	/**
	 * WmCore 인스턴스를 리턴 
	 * @return WmCore
	 */
	public static WmCore getInstance() {
		// Returns null until a start() run has loaded gate info and initialized every module.
		// Callers must check for null before using instance methods.
		return instance;
	}

	private WmCore(Context context, WmConfiguration configuration) {
		this.context = context;
		this.configuration = configuration;
		this.gateInfoManager = new GateInfoManager(context, configuration);

		// Replaces the process-wide default handler for all threads each time a WmCore is built.
		// Uncaught exceptions are logged, then passed on to the handler from before the SDK.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				WmLog.e(TAG, "uncaughtException in " + t, e);
				if (defaultHandler != null) {
					defaultHandler.uncaughtException(t, e);
				}
			}
		});
	}

	/**
	 * v.SDK 버전을 반환한다. 참조할 Context를 입력한다.
	 * @param context 참조 Context
	 * @return SDK 버전
	 */
	public static String getSdkVersion(Context context) {
		// Lets the version be read before start(). initModules() calls SdkManager.initialize again
		// later.
		if (!SdkManager.isInitialized()) {
			SdkManager.initialize(context);
		}

		return SdkManager.getSdkVersion();
	}

	/**
	 * v.SDK 시작을 담당하는 메서드이다.
	 * 
	 * @param context 해당 weme SDK를 호출하는 Activity를 넣어주면 된다. 
	 * @param configuration 서버 환경과 게임 식별자를 포함한 WmConfiguration 객체를 입력한다.
	 * @param callback 비동기 응답을 받기 위한 WmStartCallback 인터페이스 객체를 입력한다.
	 */
	public static void start(Context context, WmConfiguration configuration, final WmStartCallback callback) {
		
		WmLog.i(TAG, "start: " + configuration);

		synchronized (lock) {
			// Parameter errors are still posted to the UI thread, so onStart is never called
			// synchronously from start().
			if (context == null) {
				WmLog.e(TAG, "start: context is null");
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onStart(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER));
					}
				});
			} else if (configuration == null) {
				WmLog.e(TAG, "start: config is null");
				UiThreadManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onStart(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_INVALID_PARAMETER));
					}
				});
			} else {
				WmCommonTypes.WmServerZone serverZone = configuration.getServerZone();
				// Any zone whose name lacks "real" shows the configuration and SDK version in a
				// short toast. A null zone skips the toast.
				if ((serverZone != null) && !serverZone.getName().contains("real")) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = "";
							msg += "ServerZone: " + configuration.getServerZone() + "\n";
							msg += "GameCode: " + configuration.getGameCode() + "\n";
							msg += "GameVersion: " + configuration.getGameVersion() + "\n";
							msg += "Domain: " + configuration.getDomain() + "\n";
							msg += "MarketCode: " + configuration.getMarketCode() + "\n";
							msg += "Version: " + SdkManager.getSdkVersion();

							Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				// Clearing first means getInstance() returns null until the new run succeeds. If
				// that run fails, no instance remains.
				instance = null; // 초기화
				WmCore wmCore = new WmCore(context, configuration);
				wmCore.start(callback);
			}
		}
	}

	/**
	 * Order matters. AuthService takes getGameId(), which reads the loaded gate info, and
	 * TonicService receives the gate info directly. Any exception becomes WM_ERR_NOT_INITIALIZED
	 * with its message, and modules initialized before the failure stay initialized.
	 */
	private WmError initModules() {
		WmError result;

		try {
			SdkManager.initialize(context);
			AuthService.initialize(context, getGameId());
			PresenceService.initialize(context);
			PushService.initialize(context);
			TonicService.initialize(context, gateInfoManager.getGateInfo());
			PromotionService.initialize(context);

			result = WmError.getSuccessResult(DOMAIN);
		} catch (Exception e) {
			WmLog.e(TAG, "initModules", e);
			result = WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_INITIALIZED, e.getMessage());
		}

		return result;
	}

	private void start(final WmStartCallback callback) {
		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Gate info must load before initModules(), because that method reads it.
				ResponseData loadGateInfoResponse = gateInfoManager.loadGateInfo();
				if (loadGateInfoResponse.getResult().isSuccess()) {
					WmError result = initModules();
					if (result.isSuccess()) {
						// Published only after every module is initialized. A non-null instance
						// therefore means the services are ready.
						WmCore.instance = WmCore.this;

						// A non-playable gate does not fail start. It only skips the automatic
						// auth check.
						WmError checkPlayableResult = GateInfoManager.checkPlayable((WmGateInfo) loadGateInfoResponse.getResponse());
						WmLog.d(TAG, "gateCheckResult: " + checkPlayableResult);
						if (checkPlayableResult.isSuccess()) { // 플레이 가능 조건일 때
							ResponseData resultData = AuthService.autoCheckAuth();
							WmLog.d(TAG, "autoCheckAuth: " + resultData.getResult());
						}

						// Overwrites result, so neither the playability check nor autoCheckAuth
						// changes what onStart receives.
						result = WmError.getSuccessResult(DOMAIN);
					}

					if (callback != null) {
						final WmError e = result;
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onStart(e);
							}
						});
					}
				} else {
					if (callback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onStart(loadGateInfoResponse.getResult());
							}
						});
					}
				}
				// 등록된 Bundle의 BI URL로 요청을 보내고, 성공하면 Bundle을 비운다
				// The bundle sent is the one cleared; one set meanwhile stays for the next start.
				final Bundle bundle = wmBundle;
				if (bundle != null) {
					String biUrl = bundle.getString("biUrl");
					HttpManager.HttpResponseData biResponse = HttpManager.requestPOST(context, biUrl, null, null, HttpManager.HttpResponseType.NONE);
					if (biResponse.isSuccess()) {
						if (wmBundle == bundle) {
							wmBundle = null;
						}
						WmLog.d(TAG, "HttpResponseData BIresponse : success");
					}
				}
			}
		});
	}

	/**
	 * 인증 데이터로 로그인한다.
	 * 
	 * @param authData
	 *            {@link WmAuthData}
	 * @param callback
	 *            {@link WmLoginCallback}
	 */
	public void login(final WmAuthData authData, final WmLoginCallback callback) {
		WmLog.i(TAG, "login: " + authData);

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Gate info is reloaded on every login, so a change in playability is seen before
				// authenticating.
				ResponseData loadGateInfoResponse = gateInfoManager.loadGateInfo();
				if (loadGateInfoResponse.getResult().isSuccess()) {
					final WmError gateCheckResult = GateInfoManager.checkPlayable((WmGateInfo) loadGateInfoResponse.getResponse());

					if (gateCheckResult.isSuccess()) { // 플레이 가능 조건일 때
						ResponseData checkAuthResult = AuthService.checkAuth(authData);
						
						WmError resultDataResult = null;
						
						// For restricted players the error detail is a WmRestrictionInfo built
						// from the JSON response, giving reason, code and permit date.
						if (checkAuthResult.getResult().getCode() == WmErrorCode.WM_ERR_RESTRICTED_PLAYER) {
							resultDataResult = WmError.getResult(checkAuthResult.getResult().getDomain(), 
									checkAuthResult.getResult().getCode(), 
									new WmRestrictionInfo((JSONObject) checkAuthResult.getResponse()));
						} else {
							// First-login handling runs only for non-restricted results, on the
							// pool thread, before the callback is posted.
							if(AuthService.isFirstLogin()) {
								onFirstLogin();
							}
							resultDataResult = checkAuthResult.getResult();							
						}

						if (callback != null) {
							final WmError resultDataCallback = resultDataResult;
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onLogin(resultDataCallback);
								}
							});
						}

					} else {
						if (callback != null) {
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onLogin(gateCheckResult);
								}
							});
						}
					}
				} else {
					if (callback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onLogin(loadGateInfoResponse.getResult());
							}
						});
					}
				}
			}
		});
		
	}

	/**
	 * 게임이 백그라운드에서 포그라운드로 돌아올 때 호출해 주어야 하는 메서드이다. 인증된 사용자가 로그인 되어 있는지 확인한다.
	 * 
	 * @param callback 비동기 응답을 받기 위한 WmResumeCallback 인터페이스 객체를 입력한다.
	 */
	public void resume(final WmResumeCallback callback) {
		WmLog.i(TAG, "resume");

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				ResponseData loadGateInfoResponse = gateInfoManager.loadGateInfo();
				if (loadGateInfoResponse.getResult().isSuccess()) {
					final WmError gateCheckResult = GateInfoManager.checkPlayable((WmGateInfo) loadGateInfoResponse.getResponse());

					if (gateCheckResult.isSuccess()) { // 플레이 가능 조건일 때
						// Unlike login, resume re-checks stored credentials instead of taking new
						// auth data, and never runs first-login handling.
						ResponseData checkAuthResult = AuthService.autoCheckAuth();
						
						WmError resultDataResult = null;
						
						if (checkAuthResult.getResult().getCode() == WmErrorCode.WM_ERR_RESTRICTED_PLAYER) {
							resultDataResult = WmError.getResult(checkAuthResult.getResult().getDomain(), 
									checkAuthResult.getResult().getCode(), 
									new WmRestrictionInfo((JSONObject) checkAuthResult.getResponse()));
						} else {
							resultDataResult = checkAuthResult.getResult();
						}

						if (callback != null) {
							final WmError resultDataCallback = resultDataResult;
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onResume(resultDataCallback);
								}
							});
						}

					} else { // 플레이 불가능일 때
						if (callback != null) {
							UiThreadManager.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callback.onResume(gateCheckResult);
								}
							});
						}
					}
				} else {
					if (callback != null) {
						UiThreadManager.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onResume(loadGateInfoResponse.getResult());
							}
						});
					}
				}
			}
		});
		
	}

	/**
	 * 게임이 포그라운드에서 백그라운드로 이동시 호출해 주어야 하는 메서드이다.
	 * 
	 * @param callback 비동기 응답을 받기 위한 WmSuspendCallback 인터페이스 객체를 입력한다.
	 */
	public void suspend(final WmSuspendCallback callback) {
		WmLog.i(TAG, "suspend");

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Stops gate refresh, presence and Tonic, then expires promotions. The callback
				// always receives success.
				gateInfoManager.stopAutoRefresh();

				PresenceService.stop();
				TonicService.disconnect();

				WmPromotion.expirePromotion();
				WmPromotionEndingPopup.expireEndingPopupPromotion();

				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onSuspend(WmError.getSuccessResult(DOMAIN));
						}
					});
				}
			}
		});
	}

	/**
	 * 사용자가 로그인 계정을 해지할 때 사용하는 메서드이다.
	 * 
	 * @param callback 비동기 응답을 받기 위한 WmLogoutCallback 인터페이스 객체를 입력한다.
	 */
	public void logout(final WmLogoutCallback callback) {
		WmLog.i(TAG, "logout");

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				final ResponseData response = AuthService.logout();
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The agreement is reset on the UI thread and only when a callback is
							// given. With a null callback, a successful logout leaves it
							// unchanged.
							if (response.getResult().isSuccess()) {
								WmPlatformView.setAgreement(false);
							}

							callback.onLogout(response.getResult());
						}
					});
				}
			}
		});
	}

	/**
	 * 회원 탈퇴를 진행할 때 사용하는 메서드이다.
	 * 
	 * @param callback 비동기 응답을 받기 위한 WmWithdrawCallback 인터페이스 객체를 입력한다.
	 */
	public void withdraw(final WmWithdrawCallback callback) {
		WmLog.i(TAG, "withdraw");

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				final ResponseData response = AuthService.deletePlayer();
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Same rule as logout: the reset happens only when a callback is given
							// and the result succeeded.
							if (response.getResult().isSuccess()) {
								WmPlatformView.setAgreement(false);
							}

							callback.onWithdraw(response.getResult());
						}
					});
				}
			}
		});
	}

	/**
	 * 사용자 로그인 상태를 반환 
	 * @return true - 로그인 상태 false - 비 로그인 상태
	 */
	public boolean isAuthorized() {
		boolean isAuthorized = AuthService.isAuthorized();
		WmLog.d(TAG, "isAuthorized: " + isAuthorized);

		return isAuthorized;
	}

	/**
	 * 사용자 플레이어 Key값을 반환 
	 * @return Player Key 값
	 */
	public String getPlayerKey() {
		String playerKey = null;

		if (isAuthorized()) {
			playerKey = AuthService.getPlayerKey();
			WmLog.d(TAG, "playerKey: " + playerKey);
		} else {
			WmLog.d(TAG, "getPlayerKey: not login");
		}

		return playerKey;
	}

	/**
	 * Gate 정보의 게임 ID 값을 반환 
	 * @return GameID
	 */
	public String getGameId() {
		// Reads the currently loaded gate info; initModules() relies on this for AuthService.
		return getGateInfo().getGameDomain().getGameId();
	}

	/**
	 * 사용자 인증 데이터를 반환 
	 * @return 인증 데이터
	 */
	public WmAuthData getAuthData() {
		WmAuthData authData = AuthService.getAuthData();
		if (authData == null) {
			WmLog.d(TAG, "getAuthData: authData is null");
		}

		return authData;
	}
	
	/**
	 * Configuration 값을 반환
	 * @return WmConfiguration
	 */
	public WmConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * GateInfo를 반환 
	 * @return WmGateInfo
	 */
	public WmGateInfo getGateInfo() {
		return gateInfoManager.getGateInfo();
	}

	public interface WmStartCallback {
		public void onStart(WmError result);
	}

	public interface WmLoginCallback {
		public void onLogin(WmError result);
	}

	public interface WmResumeCallback {
		public void onResume(WmError result);
	}

	public interface WmSuspendCallback {
		public void onSuspend(WmError result);
	}

	public interface WmLogoutCallback {
		public void onLogout(WmError result);
	}

	public interface WmWithdrawCallback {
		public void onWithdraw(WmError result);
	}
	
	/**
	 * Context를 반환 
	 */
	public Context getContext() {
		return context;
	}
	
	/**
	 * Tonic request (timeout 10초)
	 * @param uri Tonic URI
	 * @param header request header
	 * @param data request data
	 * @param callback Tonic request callback
	 */
	public void request(final String uri, final Map<String, Object> header, final Map<String, Object> data, final WmRequestCallback callback) {
		// Uses the default timeout of 10 seconds.
		request(uri, header, data, 10, callback);
	}
	
	/**
	 * Tonic request
	 * @param uri Tonic URI
	 * @param header request header
	 * @param data request data
	 * @param timeoutSeconds timeout second
	 * @param callback Tonic request callback
	 */
	public void request(final String uri, final Map<String, Object> header, final Map<String, Object> data, final long timeoutSeconds,
			final WmRequestCallback callback) {
		WmLog.i(TAG, "request: " + uri + " : " + header + " : " + data + " : " + timeoutSeconds);

		ThreadPoolManager.run(new Runnable() {
			@Override
			public void run() {
				// Converts seconds to milliseconds: 10 becomes 10000.
				final TonicResponseData response = TonicService.request(uri, header, data, timeoutSeconds * 1000);
				if (callback != null) {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onRequest(response.getResult(), response.getRequestUri(), response.getHeader(),
									response.getResponse());
						}
					});
				}
			}
		});
	}
	
	private interface WmServerMessageListener {
		public void onServerMessageReceive();
	}
	
	private void registerServerMessageListener(String name, WmServerMessageListener listener) {
	}
	
	private void unregisterServerMessageListener(String name, WmServerMessageListener listener) {
	}
	
	public interface WmRequestCallback {
		/**
		 * Tonic 요청의 결과를 비동기로 반환한다.
		 * 
		 * @param result 메서드 호출 성공 시 WmErrorCode.WM_ERR_SUCCESS 값이 반환된다.
		 * @param requestUri 요청한 URI 를 반환한다.
		 * @param header 요청 시 전달된 header 정보를 반환한다.
		 * @param response 요청한 서버의 결과를 반환한다.
		 */
		public void onRequest(WmError result, String requestUri, Map<String, Object> header, Object response);
	}
	
	/**
	 * Gate 정보가 갱신될 때 호출되는 리스너이다. addGateInfoUpdateListener 로 등록한다.<br>
	 * <strong>업데이트 되는 GateInfo는 {@link WmGateInfo} 객체이다.</strong><br>
	 */
	public interface WmGateInfoUpdateListener {
		/**
		 * 업데이트 된 Gate 정보를 반환
		 * @param gateInfo WmGateInfo
		 */
		public void onGateInfoUpdated(WmGateInfo gateInfo);
	}
	
	/**
	 * WmGateInfoUpdateListener를 등록한다.
	 * @param listener WmGateInfoUpdateListener
	 */
	public void addGateInfoUpdateListener(WmGateInfoUpdateListener listener) {
		if (listener == null) {
			WmLog.e(TAG, "addGateInfoUpdateListener: parameter is null");
		} else {
			gateInfoManager.addGateInfoUpdateListener(listener);
		}
	}
	
	/**
	 * WmGateInfoUpdateListener를 제거한다.
	 * @param listener WmGateInfoUpdateListener
	 */
	public void removeGateInfoUpdateListener(WmGateInfoUpdateListener listener) {
		if (listener == null) {
			WmLog.e(TAG, "removeGateInfoUpdateListener: parameter is null");
		} else {
			gateInfoManager.removeGateInfoUpdateListener(listener);
		}
	}
	
	/**
	 * This is an inner, non-static class, so each instance holds its WmCore. It is only built
	 * here, from a restricted-player response.
	 */
	public class WmRestrictionInfo {
		private final String reason;
		private final String code;
		private final Date permitDate;
		
		@SuppressWarnings("unused")
		private WmRestrictionInfo(JSONObject contentObj) {
			WmLog.d(TAG, "WmRestrictionInfo: " + contentObj);
			
			reason = (String) contentObj.get("restrReason");
			code = (String) contentObj.get("restrCode");
			
			if (contentObj.containsKey("permitTime")) {
				// permitTime is in epoch seconds and Date needs milliseconds, so 1500000000
				// becomes 1500000000000. If the key is absent, permitDate stays null.
				long time = ((Number) contentObj.get("permitTime")).longValue() * 1000L;
				
				permitDate = new Date(time);				
			} else {
				permitDate = null;
			}
		}

		public String getReason() {
			return reason;
		}

		public String getCode() {
			return code;
		}

		public Date getPermitDate() {
			return permitDate;
		}

		@Override
		public String toString() {
			return "WmRestrictionInfo [reason=" + reason + ", code=" + code + ", permitDate=" + permitDate + "]";
		}
	}
	
	/**
	 * Landing 페이지의 Bundle 정보 등록
	 * @param bundle Landing Bundle
	 */
	public static void setBundle(Bundle bundle) {
		// Null is ignored, so setBundle cannot clear a pending bundle; only a successful BI POST
		// does.
		if(bundle!=null) {
			wmBundle = bundle;
		}
	}
	
	/**
	 * 엑티비티의 결과가 반환 시 해당 값을 v.SDK 에서 직접 처리할 수 있도록 연동해주는 메서드이다. 
	 * 외부용 API 로 사용자가 plugin 에 대한 정보를 알 필요 없이 v.SDK 로 결과를 전파시킬 수 있도록 도와주는 역할을 하게 된다.
	 * @param requestCode 원본 코드
	 * @param resultCode 결과 코드
	 * @param result Intent
	 *  
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent result) {
		WmLog.d(TAG, "onActivityResult()");
		
		// The request code routes the result to the component that started the activity. Other
		// codes are ignored.
		if(requestCode == WmOAuth.REQUEST_CODE) {
			WmOAuth.onActivityResult(requestCode, resultCode, result);
		}
		
		if(requestCode == WmPlatformView.REQUEST_CODE) {
			WmPlatformView.onActivityResult(requestCode, resultCode, result);
		}
	}
	
	/**
	 * 등록된 Landing Bundle을 반환 한다.
	 *  
	 */
	public static Bundle getBundle() {
		return wmBundle;
	}
	
	/**
	 * Called from the login pool thread, only for non-restricted results.
	 */
	private static void onFirstLogin() {
		WmLog.d(TAG, "onFirstLogin");
		
		InstallReferrerService.handleInstallReferrer();
		
	}

}
