package com.valdaria.weme.broker;

import android.app.Activity;

import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmCore.WmLoginCallback;
import com.valdaria.weme.WmCore.WmLogoutCallback;
import com.valdaria.weme.WmCore.WmRequestCallback;
import com.valdaria.weme.WmCore.WmRestrictionInfo;
import com.valdaria.weme.WmCore.WmResumeCallback;
import com.valdaria.weme.WmCore.WmStartCallback;
import com.valdaria.weme.WmCore.WmSuspendCallback;
import com.valdaria.weme.WmCore.WmWithdrawCallback;
import com.valdaria.weme.WmDeviceAuth;
import com.valdaria.weme.WmDeviceAuth.WmDeviceChangeRequestCallback;
import com.valdaria.weme.WmDeviceAuth.WmDeviceLoginCallback;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.WmOAuth.WmOAuthDisplayOrientation;
import com.valdaria.weme.WmOAuth.WmOAuthLoginCallback;
import com.valdaria.weme.WmPlatformView;
import com.valdaria.weme.WmPlatformView.WmAgreementCallback;
import com.valdaria.weme.WmPlatformView.WmPlatformViewType;
import com.valdaria.weme.WmPlatformView.WmWebViewCallback;
import com.valdaria.weme.WmPushService;
import com.valdaria.weme.WmPushService.WmRequestAllowPushMessageCallback;
import com.valdaria.weme.broker.WmInterfaceBroker.WmInterfaceBrokerCallback;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry.WmInterfaceBrokerAsyncHandler;
import com.valdaria.weme.broker.WmInterfaceBrokerRegistry.WmInterfaceBrokerSyncHandler;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.promotion.PromotionService;
import com.valdaria.weme.promotion.WmPromotion;
import com.valdaria.weme.promotion.WmPromotion.WmPromotionCallback;
import com.valdaria.weme.promotion.WmPromotionEndingPopup;
import com.valdaria.weme.promotion.WmPromotionEndingPopup.WmEndingPopupPromotionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Holds only static code, and its private constructor blocks instances. initialize() is the only
 * entry point. Each handler is an anonymous class whose parameters are declared final, so the
 * nested SDK callbacks and Runnables can capture uri, requestId, params and callback.
 */
class WemeInterfaceBrokerManager {

	// Only static method.
	private WemeInterfaceBrokerManager() {}
	
	/**
	 * Fills the registry by running the five register methods. Each method adds handlers for its
	 * own scheme, and no URI string appears in more than one of them, so the order of these calls
	 * does not change which handler a URI gets. It must run before any URI defined here can be
	 * dispatched.
	 */
	static void initialize() {
		registerWmCoreInterface();
		registerWmPushServiceInterface();
		registerWmOAuthInterface();
		registerWmDeviceAuthInterface();
		registerWmPlatformView();
	}
	
	/**
	 * Interface Registration for WmCore
	 */
	private static void registerWmCoreInterface() {
		
		// weme://start
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://start", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {	
				
				// Each value is cast to String. A missing key yields null, which goes into
				// WmConfiguration unchanged. A value of another type throws ClassCastException
				// before the callback can ever be reached.
				final String serverZone = (String)params.get("serverZone");
				final String gameCode = (String)params.get("gameCode");
				final String gameVersion = (String)params.get("gameVersion");
				final String domain = (String)params.get("domain");
				final String marketCode = (String)params.get("marketCode");
				
				// Only serverZone is converted, by WmServerZone.getServerZone; the other four
				// strings are passed through as given.
				WmConfiguration config = new WmConfiguration(
							WmServerZone.getServerZone(serverZone), gameCode, gameVersion, domain, marketCode);
				
				WmCore.start(activity, config, new WmStartCallback() {
					@Override
					public void onStart(WmError result) {
						// The WmError is serialized whether it reports success or failure, so the
						// caller reads the outcome from the JSON rather than from which path ran.
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
					}
				});
			}
		});
		
		// weme://login
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://login", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
		
				// Every core-dependent handler has this shape. It fetches the instance, uses it if
				// present, and otherwise posts the not-initialized error through UiThreadManager.
				// That error carries the same uri and requestId, so the caller can match it to its
				// request.
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					final Map<String, String> authDataMap  = (Map<String, String>)params.get("authData");
					WmAuthData authData = WmAuthData.createAuthData(authDataMap);
					
					wmCore.login(authData, new WmLoginCallback() {
						
						@Override
						public void onLogin(WmError result) {
							
							// Stays null for every result except a restricted player. In that case
							// null is what makeResponseJSONStringWithErrorDetail receives as the
							// extra data.
							JSONObject addonResponse = null;
							
							// restricted user: attach the restriction details
							if (result.getCode() == WmErrorCode.WM_ERR_RESTRICTED_PLAYER) {
								addonResponse = new JSONObject();
								JSONObject detailInfo = new JSONObject();
								// For WM_ERR_RESTRICTED_PLAYER, the error's detail is cast to
								// WmRestrictionInfo. Its code, its reason and the getTime() value
								// of its permit date are nested under "detail", so the caller
								// learns why the player is blocked and until when.
								WmRestrictionInfo restrictionInfo = (WmRestrictionInfo)result.getDetail();
								detailInfo.put("restrCode", restrictionInfo.getCode());
								detailInfo.put("restrReason", restrictionInfo.getReason());
								detailInfo.put("permitTime", restrictionInfo.getPermitDate().getTime());
								addonResponse.put("detail", detailInfo);
							}
							
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONStringWithErrorDetail(
									uri, requestId, result, addonResponse));
						}
					});
				} else {
					// The instance is null, so no login is attempted. The error reply is handed to
					// the UI thread the same way as in every other async handler here.
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://logout
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://logout", new WmInterfaceBrokerAsyncHandler() {
			// Logout, withdraw, suspend and resume all take no params. Each forwards the single
			// WmError from its core call as a plain result, and each falls back to the
			// not-initialized error when the core is absent.
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					wmCore.logout(new WmLogoutCallback() {
						@Override
						public void onLogout(WmError result) {
							// Only the WmError is reported; logout adds nothing else to the reply.
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://withdraw
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://withdraw", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					wmCore.withdraw(new WmWithdrawCallback() {
						
						@Override
						public void onWithdraw(WmError result) {
							// Serialized exactly like logout; the caller learns only success or
							// the error code.
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://suspend
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://suspend", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					wmCore.suspend(new WmSuspendCallback() {
						@Override
						public void onSuspend(WmError result) {
							// Same reply shape as logout and withdraw.
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://resume
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://resume", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					wmCore.resume(new WmResumeCallback() {
						@Override
						public void onResume(WmError result) {
							// Same reply shape as suspend, so a caller can treat the suspend and
							// resume pair uniformly.
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://request
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://request", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {

				// Forwards an arbitrary request through the core. It returns the response's uri,
				// header and body on success, or only the error on failure.
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					// The header and body maps are unchecked generic casts. A missing key passes
					// null through to wmCore.request.
					String requestUri = (String)params.get("uri");
					Map<String, Object> requestHeader = (Map<String, Object>)params.get("header");
					Map<String, Object> requestBody = (Map<String, Object>)params.get("body");
					
					// The callback is built once so that both request overloads below can share
					// it.
					WmRequestCallback requestCallback = new WmRequestCallback() {
						
						@Override
						public void onRequest(WmError result, String requestUri, Map<String, Object> responseHeader, Object responseBody) {
							// On success the reply nests
							// {"response":{"uri":...,"header":...,"body":...}}. On failure the
							// response header and body are dropped and only the error is
							// serialized.
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								JSONObject responseData = new JSONObject();
								responseData.put("uri", requestUri);
								responseData.put("header", responseHeader);
								responseData.put("body", responseBody);
								addonResponse.put("response", responseData);
								
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					};
					// The timeout is optional and is detected with containsKey. Any Number is
					// accepted, and longValue truncates, so 1500.9 becomes 1500. A key that is
					// present but holds null still takes this branch, and the unboxing then throws
					// NullPointerException.
					if (params.containsKey("timeout")) {
						long timeout = ((Number)params.get("timeout")).longValue();
						wmCore.request(requestUri, requestHeader, requestBody, timeout, requestCallback);
					} else {
						wmCore.request(requestUri, requestHeader, requestBody, requestCallback);
					}
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});

		// weme://isAuthorized
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://isAuthorized", new WmInterfaceBrokerSyncHandler() {
			
			// Sync handlers pass null as the request id because the reply is returned directly
			// instead of being matched to a pending callback.
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					// Reports the core's current authorization flag as a boolean under
					// "authorized". The session's auth data itself is not checked here.
					addonResponse.put("authorized", wmCore.isAuthorized());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
		
		// weme://gateInfo
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://gateInfo", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					// The gate info is reported as the map that its getMap() returns, nested under
					// "gateInfo".
					addonResponse.put("gateInfo", wmCore.getGateInfo().getMap());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
		
		// weme://configuration
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://configuration", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					WmConfiguration conf = wmCore.getConfiguration();
					
					JSONObject configuration = new JSONObject();
					configuration.put("serverZone", conf.getServerZone().getName());
					configuration.put("gameCode", conf.getGameCode());
					configuration.put("domain", conf.getDomain());
					configuration.put("gameVersion", conf.getGameVersion());
					configuration.put("marketCode", conf.getMarketCode());
					
					JSONObject addonResponse = new JSONObject();
					addonResponse.put("configuration", configuration);
					
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
		
		// weme://authData
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://authData", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					// authData is returned only for an authorized session that holds auth data, which
					// a failed token refresh clears. Otherwise this sync call answers with the
					// broker's not-logged-in error instead of a null map.
					if (wmCore.isAuthorized() && wmCore.getAuthData() != null) {
						JSONObject addonResponse = new JSONObject();
						// getAuthData() is called a second time here instead of being kept from
						// the check above, so both reads go to the core.
						addonResponse.put("authData", wmCore.getAuthData().getAuthDataMap());
						
						result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
					} else {
						// not logged in
						result = InterfaceBrokerUtil.makeResponseJSONString(uri, null, 
								WmError.getResult(WmInterfaceBroker.DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
					}
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
		
		// weme://gameId
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://gameId", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					// Needs only an initialized core. Unlike playerKey and authData, the game id
					// is returned whether or not anyone is logged in.
					addonResponse.put("gameId", wmCore.getGameId());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});

		// weme://playerKey
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://playerKey", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					if (wmCore.isAuthorized()) {
						JSONObject addonResponse = new JSONObject();
						addonResponse.put("playerKey", wmCore.getPlayerKey());
						result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
					} else {
						// not logged in
						result = InterfaceBrokerUtil.makeResponseJSONString(uri, null,
								WmError.getResult(WmInterfaceBroker.DOMAIN, WmErrorCode.WM_ERR_AUTH_FAILURE));
					}
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});		
		
		// weme://sdkVersion
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://sdkVersion", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				JSONObject addonResponse = new JSONObject();
				addonResponse.put("sdkVersion", WmCore.getSdkVersion(activity));
				return InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
			}
		});
		
		// weme://debugMode
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://debugMode", new WmInterfaceBrokerSyncHandler() {
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				// Raises logging to VERBOSE for the whole SDK. The call takes no params, and no
				// URI in this class lowers the level again.
				WmLog.setLoggingLevel(WmLog.VERBOSE);
				return InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null);
			}
		});
		
		// weme://promotion
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://promotion", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					WmPromotion.getPromotion(new WmPromotionCallback() {
						
						@Override
						public void onResult(WmError result, WmPromotion promotion) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								// promotion.getMap() is read only on success; on failure the
								// promotion argument is never touched.
								addonResponse.put("promotion", promotion.getMap());
								
								String jsonResponse = InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse);
								callback.onResponse(jsonResponse);
							} else {
								String jsonResponse = InterfaceBrokerUtil.makeResponseJSONString(
										uri, requestId, result);
								callback.onResponse(jsonResponse);
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://endingPopupPromotion
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://endingPopupPromotion", new WmInterfaceBrokerAsyncHandler() {

			@Override
			public void handle(final Activity activity, final String uri,
					final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if(wmCore != null) {
					WmPromotionEndingPopup.getEndingPopupPromotion(new WmEndingPopupPromotionCallback() {
						
						@Override
						public void onResult(WmError result, WmPromotionEndingPopup endingPopup) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("endingPopupPromotion", endingPopup.getMap());

								String jsonResponse = InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse);
								callback.onResponse(jsonResponse);
							} else {
								String jsonResponse = InterfaceBrokerUtil.makeResponseJSONString(
										uri, requestId, result);
								callback.onResponse(jsonResponse);
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://expireEndingPopupPromotion
		WmInterfaceBrokerRegistry.registerSyncInterface("weme://expireEndingPopupPromotion", new WmInterfaceBrokerSyncHandler() {
	
			@Override
			public String handle(final Activity activity, final String uri, final Map<String, Object> params) {
				
				String result = null;
				
				WmCore wmCore = WmCore.getInstance();
				if(wmCore != null) {
					// Expiry is fire-and-forget, so the reply reports success as soon as the call
					// returns. The initial null result is always overwritten in one of the two
					// branches.
					WmPromotionEndingPopup.expireEndingPopupPromotion();				
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				return result;
			}
		});
		
		// weme://refreshPromotion
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://refreshPromotion", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
					
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					WmPromotion.refreshPromotion(new WmPromotionCallback() {
						
						@Override
						public void onResult(WmError result, WmPromotion promotion) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("promotion", promotion.getMap());

								String jsonResponse = InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse);
								callback.onResponse(jsonResponse);
							} else {
								String jsonResponse = InterfaceBrokerUtil.makeResponseJSONString(
										uri, requestId, result);
								callback.onResponse(jsonResponse);
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://closePromotion
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://closePromotion", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					// PromotionService.close returns a ResponseData directly instead of using a
					// callback, so it runs on a ThreadPoolManager thread. The finished reply is
					// then posted back through UiThreadManager, which keeps it on the same
					// delivery path as the error branch.
					ThreadPoolManager.run(new Runnable() {
						
						@Override
						public void run() {
							// promotionId is read on the worker thread and may arrive as any
							// Number. For example, an Integer 42 becomes 42L.
							long promotionId = ((Number)params.get("promotionId")).longValue();
							ResponseData responseData = PromotionService.close(promotionId);
							
							// Only the WmError from ResponseData.getResult() reaches the caller;
							// any other data the response holds is not added to the JSON.
							final String jsonResponse = InterfaceBrokerUtil.makeResponseJSONString(
									uri, requestId, responseData.getResult());

							// jsonResponse is final so this Runnable can capture it after the
							// worker has built it.
							UiThreadManager.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									callback.onResponse(jsonResponse);
								}
							});
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://sendPromotionExposeLogs
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://sendPromotionExposeLogs", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {

				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					ThreadPoolManager.run(new Runnable() {
						
						@Override
						public void run() {
							// The cast is unchecked. Only the ArrayList type is verified at
							// runtime, and the elements go to PromotionService.expose as they are
							// stored in params.
							ArrayList<Long> promotionIds = (ArrayList<Long>)params.get("promoIds");
							ResponseData responseData = PromotionService.expose(promotionIds);
							
							final String jsonResponse = InterfaceBrokerUtil.makeResponseJSONString(
									uri, requestId, responseData.getResult());

							UiThreadManager.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									callback.onResponse(jsonResponse);
								}
							});
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// weme://sendPromotionClickedBI
		WmInterfaceBrokerRegistry.registerAsyncInterface("weme://sendPromotionClickedBI", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {

				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					ThreadPoolManager.run(new Runnable() {
						
						@Override
						public void run() {
							long promotionId = ((Number)params.get("promotionId")).longValue();
							ResponseData responseData = PromotionService.click(promotionId);
							
							final String jsonResponse = InterfaceBrokerUtil.makeResponseJSONString(
									uri, requestId, responseData.getResult());

							UiThreadManager.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									callback.onResponse(jsonResponse);
								}
							});
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
	}
	
	private static void registerWmPushServiceInterface() {
		
		// wemePush://requestAllowPushMessage
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePush://requestAllowPushMessage", new WmInterfaceBrokerAsyncHandler() {
			// Silences deprecation warnings for the WmPushService call in this method.
			@SuppressWarnings("deprecation")
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
						
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {					
					// "allow" must be a Boolean. A missing value throws NullPointerException on
					// unboxing, and any other type throws ClassCastException.
					boolean allow = (Boolean)params.get("allow");
					WmPushService.requestAllowPushMessage(allow, new WmRequestAllowPushMessageCallback() {
						
						@Override
						public void onResponseAllowPushMessage(WmError result) {
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemePush://requestAllowPushAtNight
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePush://requestAllowPushAtNight", new WmInterfaceBrokerAsyncHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
						
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {					
					boolean allow = (Boolean)params.get("allow");
					// The at-night request reuses WmRequestAllowPushMessageCallback, so its reply
					// is built exactly like the general push request.
					WmPushService.requestAllowPushAtNight(allow, new WmRequestAllowPushMessageCallback() {
						
						@Override
						public void onResponseAllowPushMessage(WmError result) {
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemePush://requestAllowPushAdvertisement
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePush://requestAllowPushAdvertisement", new WmInterfaceBrokerAsyncHandler() {
			@SuppressWarnings("deprecation")
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
						
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {					
					boolean allow = (Boolean)params.get("allow");
					// The advertisement request also shares that callback type and reply shape.
					WmPushService.requestAllowPushAdvertisement(allow, new WmRequestAllowPushMessageCallback() {
						
						@Override
						public void onResponseAllowPushMessage(WmError result) {
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemePush://isAllowPushMessage
		WmInterfaceBrokerRegistry.registerSyncInterface("wemePush://isAllowPushMessage", new WmInterfaceBrokerSyncHandler() {
			
			@SuppressWarnings("deprecation")
			@Override
			public String handle(Activity activity, String uri, Map<String, Object> params) {
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					// Each of the three sync push checks reports its boolean under the same
					// "allow" key. The URI, not the key, tells them apart.
					addonResponse.put("allow", WmPushService.isAllowPushMessage());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				return result;
			}
		});
		
		// wemePush://isAllowPushAdvertisement
		WmInterfaceBrokerRegistry.registerSyncInterface("wemePush://isAllowPushAdvertisement", new WmInterfaceBrokerSyncHandler() {
			
			@SuppressWarnings("deprecation")
			@Override
			public String handle(Activity activity, String uri, Map<String, Object> params) {
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					addonResponse.put("allow", WmPushService.isAllowPushAdvertisement());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				return result;
			}
		});
		
		// wemePush://isAllowPushAtNight
		WmInterfaceBrokerRegistry.registerSyncInterface("wemePush://isAllowPushAtNight", new WmInterfaceBrokerSyncHandler() {
			
			@SuppressWarnings("deprecation")
			@Override
			public String handle(Activity activity, String uri, Map<String, Object> params) {
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					addonResponse.put("allow", WmPushService.isAllowPushAtNight());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				return result;
			}
		});
	}
	
	/**
	 * Maps the optional "type" param to a platform view type, ignoring case. "Main" gives
	 * WM_PLATFORM_VIEW_MAIN, "EVENT" gives WM_PLATFORM_VIEW_EVENT, and a missing key or any other
	 * text, such as "popup", gives null.
	 */
	private static WmPlatformViewType getPlatformViewType(Map<String, Object> params) {
		WmPlatformViewType type = null;
		
		if (params.containsKey("type")) {
			// The value is cast to String before the comparison, so a non-String "type" throws
			// ClassCastException. equalsIgnoreCase on the literal returns false for a null value,
			// so a null value also yields null.
			if ("main".equalsIgnoreCase((String)params.get("type"))) {
				type = WmPlatformViewType.WM_PLATFORM_VIEW_MAIN;
			} else if ("event".equalsIgnoreCase((String)params.get("type"))) {
				type = WmPlatformViewType.WM_PLATFORM_VIEW_EVENT;
			}
		}
		
		return type;
	}
	
	/**
	 * Works like getPlatformViewType for "orientation". "portrait" or "landscape" in any case
	 * selects that orientation, and anything else, or no key at all, returns null, which each
	 * OAuth login passes on unchanged.
	 */
	private static WmOAuthDisplayOrientation getDisplayOrientation(Map<String, Object> params) {
		WmOAuthDisplayOrientation orientation = null;
		
		if (params.containsKey("orientation")) {
			if ("portrait".equalsIgnoreCase((String)params.get("orientation"))) {
				orientation = WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT;
			} else if ("landscape".equalsIgnoreCase((String)params.get("orientation"))) {
				orientation = WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE;
			}
		}
		
		return orientation;
	}

	private static void registerWmOAuthInterface() {
		
		// wemeOAuth://loginWeme
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeOAuth://loginWeme", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					// Both values are plain String casts; missing keys reach WmOAuth.loginWeme as
					// null.
					String clientId = (String)params.get("clientId");
					String clientSecret = (String)params.get("clientSecret");
					
					WmOAuth.loginWeme(activity, getDisplayOrientation(params), clientId, clientSecret, new WmOAuthLoginCallback() {
						
						@Override
						public void onLogin(WmError result, WmAuthData authData) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemeOAuth://loginFacebook
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeOAuth://loginFacebook", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					String appId = (String)params.get("appId");
					// permissions is an unchecked List cast. Note that loginFacebook takes
					// redirectUri before permissions, which is not the order in which they are
					// read here.
					List<String> permissions = (List<String>)params.get("permissions");
					String redirectUri = (String)params.get("redirectUri");
	
					WmOAuth.loginFacebook(activity, getDisplayOrientation(params), appId, redirectUri, permissions, new WmOAuthLoginCallback() {
						
						@Override
						public void onLogin(WmError result, WmAuthData authData) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemeOAuth://loginTwitter
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeOAuth://loginTwitter", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					String consumerKey = (String)params.get("consumerKey");
					String consumerSecret = (String)params.get("consumerSecret");
					// Twitter needs a consumer key, a consumer secret and a callback URL. Success
					// and failure are reported like every other OAuth login.
					String callbackUrl = (String)params.get("callbackUrl");
	
					WmOAuth.loginTwitter(activity, getDisplayOrientation(params), consumerKey, consumerSecret, callbackUrl, new WmOAuthLoginCallback() {
						
						@Override
						public void onLogin(WmError result, WmAuthData authData) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemeOAuth://loginGoogle
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeOAuth://loginGoogle", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					String clientId = (String)params.get("clientId");
					String clientSecret = (String)params.get("clientSecret");
					// scopes is an unchecked List cast and is passed on as given, including null
					// when the key is absent.
					List<String> scopes = (List<String>)params.get("scopes");

					WmOAuth.loginGoogle(activity, getDisplayOrientation(params), clientId, clientSecret, scopes, new WmOAuthLoginCallback() {
						
						@Override
						public void onLogin(WmError result, WmAuthData authData) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemeOAuth://loginNaver
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeOAuth://loginNaver", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					String clientId = (String)params.get("clientId");
					String clientSecret = (String)params.get("clientSecret");
					// Naver takes the client id, the client secret and a redirect URI, in that
					// order, after the orientation.
					String redirectUri = (String)params.get("redirectUri");

					WmOAuth.loginNaver(activity, getDisplayOrientation(params), clientId, clientSecret, redirectUri, new WmOAuthLoginCallback() {
						
						@Override
						public void onLogin(WmError result, WmAuthData authData) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemeOAuth://loginYahooJp
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeOAuth://loginYahooJp", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					String clientId = (String)params.get("clientId");
					// Yahoo Japan takes only a client id and scopes; no secret is read for this
					// provider.
					List<String> scopes = (List<String>)params.get("scopes");

					WmOAuth.loginYahooJp(activity, getDisplayOrientation(params), clientId, scopes, new WmOAuthLoginCallback() {
						
						@Override
						public void onLogin(WmError result, WmAuthData authData) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
	}
	
	private static void registerWmDeviceAuthInterface() {
		
		// wemeDeviceAuth://loginDevice
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeDeviceAuth://loginDevice", new WmInterfaceBrokerAsyncHandler() {

			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					// Device login needs neither the activity nor any params. Only the initialized
					// core is required.
					WmDeviceAuth.loginDevice(new WmDeviceLoginCallback() {
						
						@Override
						public void onLogin(WmError result, WmAuthData authData) {
							if (result.isSuccess()) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
										uri, requestId, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
		
		// wemeDeviceAuth://isDeviceLogin
		WmInterfaceBrokerRegistry.registerSyncInterface("wemeDeviceAuth://isDeviceLogin", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(Activity activity, String uri, Map<String, Object> params) {
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					// Reports the device-login flag under "deviceLogin".
					addonResponse.put("deviceLogin", WmDeviceAuth.isDeviceLogin());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
		
		// wemeDeviceAuth://requestDeviceChange
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemeDeviceAuth://requestDeviceChange", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					
					// Unlike loginDevice, the change request needs the activity.
					WmDeviceAuth.requestDeviceChange(activity, new WmDeviceChangeRequestCallback() {
						
						@Override
						public void onRequestDeviceChange(WmError result, WmAuthData authData) {
							
							// Auth data is attached only when the call succeeds and also returns
							// non-null auth data. A success with null auth data is answered as a
							// plain result without "authData".
							if (result.isSuccess() && authData != null) {
								JSONObject addonResponse = new JSONObject();
								addonResponse.put("authData", authData.getAuthDataMap());
								
								// The four-argument makeResponseJSONString is used here with the
								// original result, rather than makeSuccessResponseJSONString, so
								// the WmError passes through together with the auth data.
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(
										uri, requestId, result, addonResponse));
							} else {
								callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
							}
						}
					});
				} else {
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(InterfaceBrokerUtil.getNotInitializedSDKError(uri, requestId));
						}
					});
				}
			}
		});
	}
	
	private static void registerWmPlatformView() {
		
		// wemePlatformView://showAgreementView
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePlatformView://showAgreementView", new WmInterfaceBrokerAsyncHandler() {
			@Override
			public void handle(final Activity activity, final String uri,
					final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				
				// No WmCore check is made here; the agreement view is opened with whatever state
				// the SDK has.
				WmPlatformView.showAgreementView(activity, new WmAgreementCallback() {
					@Override
					public void onResponse(boolean agreement, WmError result) {
						// The user's agreement choice is reported only on success. On failure only
						// the error is serialized and the boolean is dropped.
						if (result.isSuccess()) {
							JSONObject addonResponse = new JSONObject();
							addonResponse.put("agreement", agreement);
							callback.onResponse(InterfaceBrokerUtil.makeSuccessResponseJSONString(
									uri, requestId, addonResponse));
						} else {
							callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(
									uri, requestId, result));
						}
					}
				});
			}
		});
		
		// wemePlatformView://showTermsView
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePlatformView://showTermsView", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				WmPlatformView.showTermsView(activity, new WmWebViewCallback() {
					
					@Override
					public void onResponse(WmError result) {
						// Terms view replies carry only the WmError.
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
					}
				});
			}
		});
		
		// wemePlatformView://showPlatformView
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePlatformView://showPlatformView", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				// additionalParams is an unchecked map cast. The view type may be null when "type"
				// is missing or unrecognised, and both values are passed to showPlatformView as
				// they are.
				Map<String, String> additionalParams = (Map<String, String>)params.get("additionalParams");
				WmPlatformViewType type = getPlatformViewType(params);
				
				WmPlatformView.showPlatformView(activity, type, additionalParams, new WmWebViewCallback() {
					
					@Override
					public void onResponse(WmError result) {
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
					}
				});
			}
		});
		
		// wemePlatformView://showWebView
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePlatformView://showWebView", new WmInterfaceBrokerAsyncHandler() {

			@Override
			public void handle(final Activity activity, final String uri,
					final String requestId, final Map<String, Object> params,
					final WmInterfaceBrokerCallback callback) {
				
				// The url is a plain String cast; a missing key passes null to showWebView.
				String url = (String)params.get("url");
				
				WmPlatformView.showWebView(activity, url, new WmWebViewCallback() {
					
					@Override
					public void onResponse(WmError result) {
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
					}
				});
			}
		});
		
		// wemePlatformView://showPaymentstatementView
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePlatformView://showPaymentstatementView", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				// The registered URI is spelled "showPaymentstatementView" with a lower-case "s",
				// and callers must match it exactly because lookup is by the full string.
				WmPlatformView.showPaymentStatementView(activity, new WmWebViewCallback() {
					
					@Override
					public void onResponse(WmError result) {
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
					}
				});
			}
		});
		
		// wemePlatformView://showInviteFriendView
		WmInterfaceBrokerRegistry.registerAsyncInterface("wemePlatformView://showInviteFriendView", new WmInterfaceBrokerAsyncHandler() {
			
			@Override
			public void handle(final Activity activity, final String uri, final String requestId,
					final Map<String, Object> params, final WmInterfaceBrokerCallback callback) {
				
				// Invite-friend replies carry only the WmError, like the other web-view handlers.
				WmPlatformView.showInviteFriendView(activity, new WmWebViewCallback() {
					
					@Override
					public void onResponse(WmError result) {
						callback.onResponse(InterfaceBrokerUtil.makeResponseJSONString(uri, requestId, result));
					}
				});
			}
		});
		
		// wemePlatformView://needAgreement
		WmInterfaceBrokerRegistry.registerSyncInterface("wemePlatformView://needAgreement", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(Activity activity, String uri, Map<String, Object> params) {
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					// needAgreement and checkAgreement both answer under the "agreement" key, so
					// the caller tells them apart by the URI it sent.
					addonResponse.put("agreement", WmPlatformView.needAgreement());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
		
		// wemePlatformView://checkAgreement
		WmInterfaceBrokerRegistry.registerSyncInterface("wemePlatformView://checkAgreement", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(Activity activity, String uri, Map<String, Object> params) {
				String result;
				
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					JSONObject addonResponse = new JSONObject();
					// Reports the stored agreement value from WmPlatformView.checkAgreement(), not
					// whether agreement is still needed.
					addonResponse.put("agreement", WmPlatformView.checkAgreement());
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null, addonResponse);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
		
		// wemePlatformView://setAgreement
		WmInterfaceBrokerRegistry.registerSyncInterface("wemePlatformView://setAgreement", new WmInterfaceBrokerSyncHandler() {
			
			@Override
			public String handle(Activity activity, String uri, Map<String, Object> params) {
				
				// "agreement" is read and unboxed before the WmCore check. A missing value throws
				// NullPointerException even when the core is absent.
				boolean agreement = (Boolean)params.get("agreement");
				
				String result;
				WmCore wmCore = WmCore.getInstance();
				if (wmCore != null) {
					// Stores the choice and replies with an empty success, with no extra data.
					WmPlatformView.setAgreement(agreement);
					result = InterfaceBrokerUtil.makeSuccessResponseJSONString(uri, null);
				} else {
					result = InterfaceBrokerUtil.getNotInitializedSDKError(uri, null);
				}
				
				return result;
			}
		});
	}
}
