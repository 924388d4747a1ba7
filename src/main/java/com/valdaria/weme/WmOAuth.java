package com.valdaria.weme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.common.ThreadPoolManager;
import com.valdaria.weme.common.UiThreadManager;
import com.valdaria.weme.oauth.FacebookLoginDialog;
import com.valdaria.weme.oauth.GooglePlusLoginDialog;
import com.valdaria.weme.oauth.LoginActivity;
import com.valdaria.weme.oauth.NaverLoginDialog;
import com.valdaria.weme.oauth.TwitterLoginDialog;
import com.valdaria.weme.oauth.WemeLoginDialog;
import com.valdaria.weme.oauth.YahooJapanLoginDialog;
import com.valdaria.weme.util.AndroidManifestUtil;
import com.valdaria.weme.util.MutexLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * OAuth 로그인을 수행한다.
 *
 */
public final class WmOAuth {

	/** OAuth 로그인 UI 화면이 표시될 화면 방향 */
	public enum WmOAuthDisplayOrientation {
		WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT,
		WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE
	}

    private static final String TAG = "WmOAuth";
    
    private static final String DOMAIN = "OAUTH";
    
	/**
	 * Shared key: used both for the serializable extra read from the result Intent and for the
	 * auth data stored in the lock.
	 */
	private static final String AUTH_DATA_KEY = "AuthData";
	
	private static final String RESULT_KEY = "Result";
	
	/**
	 * Callers must forward onActivityResult here; only this request code is handled, and every
	 * other code is ignored.
	 */
	public static final int REQUEST_CODE = 12844;	// WmOAuth
	/**
	 * The single pending login, guarded by the WmOAuth class lock; non-null only while a
	 * LoginActivity result is awaited.
	 */
	private static MutexLock loginLock;

	private WmOAuth() {
	}

	/**
	 * OAuth 로그인시 콜백 함수를 위한 리스너
	 *
	 */
	public static interface WmOAuthLoginCallback {
		/**
		 * OAuth 로그인 시 콜백 함수
		 *
		 * @param result 로그인 결과
		 * @param authData 인증 정보
		 */
		public void onLogin(WmError result, WmAuthData authData);
	};

	/**
	 * Facebook OAuth 로그인 화면을 표시한다. 웹로그인이 표시되는 UI 화면의 방향을 정의할 수 있다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param orientation 로그인 UI 화면이 표시될 방향
	 * @param appId Facebook 로그인용 App ID
	 * @param redirectUri 리디렉션할 URI
	 * @param permissions 인증 권한
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginFacebook(final Activity activity,
			WmOAuthDisplayOrientation orientation, final String appId,
			final String redirectUri, final List<String> permissions,
			final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginFacebook: " + orientation + " : " + appId + " : "
				+ redirectUri + " : " + permissions);

		// A null orientation falls back to the dialog-based login, which needs no LoginActivity
		// entry in the manifest.
		if (orientation == null) {
			// 세로/가로 구분이 없다면 일반 로그인 뷰
			loginFacebook(activity, appId, redirectUri, permissions, callback);
		} else if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
            // The failure callback runs on the UI thread, matching the thread the success path
            // delivers on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, LoginActivity.class.getName() + " is not defined in AndroidManifest.xml"), null);
                }
            });
		} else {
			Bundle extras = new Bundle();
			extras.putInt("Orientation", getActivityOrientation(orientation));
			extras.putString("AuthProvider", "facebook");
			extras.putString("AppId", appId);
			extras.putString("RedirectUri", redirectUri);
			// Copied into an ArrayList because Bundle stores only ArrayList; a null permissions
			// list throws here.
			extras.putStringArrayList("Permissions", new ArrayList<String>(permissions));

			startLoginActivity(activity, extras, callback);
		}
	}

	/**
	 * Facebook OAuth 로그인 화면을 표시한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param appId Facebook 로그인용 App ID
	 * @param redirectUri 리디렉션할 URI
	 * @param permissions 인증 권한
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginFacebook(final Activity activity, final String appId, final String redirectUri,
			final List<String> permissions, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginFacebook: " + appId + " : " + redirectUri + " : " + permissions);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				new FacebookLoginDialog(activity, appId, redirectUri, permissions, callback).show();
            }
        });
	}

	/**
	 * Twitter OAuth 로그인 화면을 표시한다. 웹로그인이 표시되는 UI 화면의 방향을 정의할 수 있으며, Twitter에 접근하기 위한 인증 정보를 설정한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param orientation 로그인 UI 화면이 표시될 방향
	 * @param consumerKey Twitter 로그인에 사용할 Consumer Key
	 * @param consumerSecret Twitter 로그인에 사용할 Consumer Secret
	 * @param callbackUrl 로그인 완료 후 콜백 값으로 받을 URL
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginTwitter(final Activity activity,
			WmOAuthDisplayOrientation orientation, final String consumerKey,
			final String consumerSecret, final String callbackUrl,
			final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginTwitter: " + orientation + " : " + consumerKey
				+ " : " + callbackUrl);

		if (orientation == null) {
			// 세로/가로 구분이 없다면 일반 로그인 뷰
			loginTwitter(activity, consumerKey, consumerSecret, callbackUrl,
					callback);
		} else if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, LoginActivity.class.getName() + " is not defined in AndroidManifest.xml"), null);
                }
            });
		} else {
			Bundle extras = new Bundle();
			extras.putInt("Orientation", getActivityOrientation(orientation));
			extras.putString("AuthProvider", "twitter");
			extras.putString("ConsumerKey", consumerKey);
			extras.putString("ConsumerSecret", consumerSecret);
			extras.putString("CallbackUrl", callbackUrl);

			startLoginActivity(activity, extras, callback);
		}
	}

	/**
	 * Twitter OAuth 로그인 화면을 표시한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param consumerKey Twitter 로그인에 사용할 Consumer Key
	 * @param consumerSecret Twitter 로그인에 사용할 Consumer Secret
	 * @param callbackUrl 로그인 완료 후 콜백 값으로 받을 URL
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginTwitter(final Activity activity,
			final String consumerKey, final String consumerSecret,
			final String callbackUrl, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginTwitter: " + consumerKey + " : " + callbackUrl);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				new TwitterLoginDialog(activity, consumerKey, consumerSecret,
						callbackUrl, callback).show();
            }
        });
	}

	/**
	 * Weme OAuth 로그인 화면을 표시한다. 웹로그인이 표시되는 UI 화면의 방향을 정의할 수 있으며, Weme에 접근하기 위한 인증 정보를 설정한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param orientation 로그인 UI 화면이 표시될 방향
	 * @param clientId Weme 로그인에 사용할 Client ID
	 * @param clientSecret Weme 로그인에 사용할 Client Secret
	 * @param callback 로그인 결과에 대한 콜백 함수
	 */
	public static void loginWeme(final Activity activity,
			WmOAuthDisplayOrientation orientation, final String clientId,
			final String clientSecret, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginWeme: " + orientation + " : " + clientId);

		if (orientation == null) {
			// 세로/가로 구분이 없다면 일반 로그인 뷰
			loginWeme(activity, clientId, clientSecret, callback);
		} else if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, LoginActivity.class.getName() + " is not defined in AndroidManifest.xml"), null);
                }
            });
		} else {
			Bundle extras = new Bundle();
			extras.putInt("Orientation", getActivityOrientation(orientation));
			extras.putString("AuthProvider", "weme");
			extras.putString("ClientId", clientId);
			extras.putString("ClientSecret", clientSecret);

			startLoginActivity(activity, extras, callback);
		}
	}

	/**
	 * Weme OAuth 로그인 화면을 표시한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param clientId Weme 로그인에 사용할 Client ID
	 * @param clientSecret Weme 로그인에 사용할 Client Secret
	 * @param callback 로그인 결과에 대한 콜백 함수
	 */
	public static void loginWeme(final Activity activity,
			final String clientId, final String clientSecret,
			final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginWeme: " + clientId);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String wemeAuthServerUrl = WemeAuthService.getWemeAuthServerUrl();
                // An empty or null auth server URL reports failure through the callback instead of
                // opening the dialog.
                if (TextUtils.isEmpty(wemeAuthServerUrl)) {
                    callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED), null);
                } else {
					new WemeLoginDialog(activity, wemeAuthServerUrl, clientId, clientSecret, callback).show();
                }
            }
        });
	}

	/**
	 * Naver OAuth 로그인 화면을 표시한다. 웹로그인이 표시되는 UI 화면의 방향을 정의할 수 있으며, Naver에 접근하기 위한 인증 정보를 설정한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param orientation 로그인 UI 화면이 표시될 방향
	 * @param clientId Naver 로그인에 사용할 Client ID
	 * @param clientSecret Naver 로그인에 사용할 Client Secret
	 * @param redirectUrl 로그인 후 콜백 값으로 받을 URL
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginNaver(final Activity activity,
			WmOAuthDisplayOrientation orientation, final String clientId,
			final String clientSecret, final String redirectUrl,
			final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginNaver: " + orientation + " : " + clientId + " : "
				+ redirectUrl);

		if (orientation == null) {
			// 세로/가로 구분이 없다면 일반 로그인 뷰
			loginNaver(activity, clientId, clientSecret, redirectUrl, callback);
		} else if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, LoginActivity.class.getName() + " is not defined in AndroidManifest.xml"), null);
                }
            });
		} else {
			Bundle extras = new Bundle();
			extras.putInt("Orientation", getActivityOrientation(orientation));
			extras.putString("AuthProvider", "naver");
			extras.putString("ClientId", clientId);
			extras.putString("ClientSecret", clientSecret);
			extras.putString("RedirectUri", redirectUrl);

			startLoginActivity(activity, extras, callback);
		}
	}

	/**
	 * Naver OAuth 로그인 화면을 표시한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param clientId Naver 로그인에 사용할 Client ID
	 * @param clientSecret Naver 로그인에 사용할 Client Secret
	 * @param redirectUrl 로그인 후 콜백 값으로 받을 URL
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginNaver(final Activity activity,
			final String clientId, final String clientSecret,
			final String redirectUrl, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginNaver: " + clientId + " : " + redirectUrl);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				new NaverLoginDialog(activity, clientId, clientSecret,
						redirectUrl, callback).show();
            }
        });
	}

	/**
	 * GooglePlus OAuth 로그인 화면을 표시한다. 웹로그인이 표시되는 UI 화면의 방향을 정의할 수 있으며, GooglePlus에 접근하기 위한 인증 정보를 설정한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param orientation 로그인 UI 화면이 표시될 방향
	 * @param clientId GooglePlus 로그인에 사용할 Client ID
	 * @param clientSecret GooglePlus 로그인에 사용할 Client Secret
	 * @param scopes 인증 권한
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginGoogle(final Activity activity,
			WmOAuthDisplayOrientation orientation, final String clientId, final String clientSecret, final List<String> scopes, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginGooglePlus: " + orientation + " : " + clientId);

		if (orientation == null) {
			// 세로/가로 구분이 없다면 일반 로그인 뷰
			loginGoogle(activity, clientId, clientSecret, scopes, callback);
		} else if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, LoginActivity.class.getName() + " is not defined in AndroidManifest.xml"), null);
                }
            });
		} else {
			Bundle extras = new Bundle();
			extras.putInt("Orientation", getActivityOrientation(orientation));
			extras.putString("AuthProvider", "google");
			extras.putString("ClientId", clientId);
			extras.putString("ClientSecret", clientSecret);
			// A null scopes list throws here, while the dialog overload accepts whatever list is
			// given.
			extras.putStringArrayList("Scopes", new ArrayList<String>(scopes));

			startLoginActivity(activity, extras, callback);
		}
	}
	
	
	/**
	 * GooglePlus OAuth 로그인 화면을 표시한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param clientId GooglePlus 로그인에 사용할 Client ID
	 * @param clientSecret GooglePlus 로그인에 사용할 Client Secret
	 * @param scopes 인증 권한
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginGoogle (final Activity activity, final String clientId, final String clientSecret,
            final List<String> scopes, final WmOAuthLoginCallback callback) {

		WmLog.d(TAG, "loginGooglePlus: " + clientId + " : " + scopes);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

				new GooglePlusLoginDialog(activity, clientId, clientSecret, scopes,
						callback).show();
            }
        });
        
	}

	/**
	 * YahooJp OAuth 로그인 화면을 표시한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param orientation 로그인 UI 화면이 표시될 방향
	 * @param clientId YahooJp 로그인에 사용할 Client ID
	 * @param scopes 인증 권한
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginYahooJp(final Activity activity,
			WmOAuthDisplayOrientation orientation, final String clientId, final List<String> scopes, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginYahooJp: " + orientation + " : " + clientId + " : " + clientId);

		if (orientation == null) {
			// 세로/가로 구분이 없다면 일반 로그인 뷰
			loginYahooJp(activity, clientId, scopes, callback);
		} else if (!AndroidManifestUtil.checkActivity(activity, LoginActivity.class.getName())) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	callback.onLogin(WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_NOT_SUPPORTED, LoginActivity.class.getName() + " is not defined in AndroidManifest.xml"), null);
                }
            });
		} else {
			Bundle extras = new Bundle();
			extras.putInt("Orientation", getActivityOrientation(orientation));
			extras.putString("AuthProvider", "yahoojp");
			extras.putString("ClientId", clientId);
			extras.putStringArrayList("Scopes", new ArrayList<String>(scopes));

			startLoginActivity(activity, extras, callback);
		}
	}

	/**
	 * YahooJp OAuth 로그인 화면을 표시한다.
	 *
	 * @param activity 로그인 화면을 표시할 해당 화면의 Activity
	 * @param clientId YahooJp 로그인에 사용할 Client ID
	 * @param scopes 인증 권한
	 * @param callback 로그인 결과 대한 콜백 함수
	 */
	public static void loginYahooJp(final Activity activity, final String clientId, final List<String> scopes, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "loginYahooJp: " + clientId + " : " + scopes);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				new YahooJapanLoginDialog(activity, clientId, scopes, callback).show();
            }
        });
	}
    

	/**
	 * Must be called from the host Activity's onActivityResult; it wakes the worker thread blocked
	 * in startLoginActivity.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		WmLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);
		
		synchronized (WmOAuth.class) {
			if (REQUEST_CODE == requestCode) {
				// A result with no pending login, for example after a restart, is dropped and
				// never reaches a callback.
				if (loginLock == null) {
					WmLog.d(TAG, "loginLock is null");
					return;
				}
				// The activity result code is turned straight into the error code, so the login
				// screen's result code decides success.
				WmError result = WmError.getResult(DOMAIN, resultCode);
				loginLock.setData(RESULT_KEY, result);
				// Auth data is read only on success; on failure authData stays unset, and the
				// callback receives null for it.
				if (result.isSuccess()) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> authDataMap = (HashMap<String, String>)data.getSerializableExtra(AUTH_DATA_KEY);
					WmAuthData authData = WmAuthData.createAuthData(authDataMap);
					loginLock.setData(AUTH_DATA_KEY, authData);
				}
				loginLock.unlock();
			}
		}
	}


	/**
	 * A null or unknown orientation yields SCREEN_ORIENTATION_UNSPECIFIED; landscape uses the
	 * sensor variant, so either landscape side works.
	 */
	public static int getActivityOrientation(WmOAuthDisplayOrientation orientation) {
		int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (orientation == WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (orientation == WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE) {
			requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}
		WmLog.d(TAG, "getActivityOrientation: " + requestedOrientation);
		return requestedOrientation;
	}

	
	/**
	 * Runs the blocking wait on a pool thread so the UI thread stays free to deliver
	 * onActivityResult.
	 */
	static private void startLoginActivity(final Activity activity, final Bundle extras, final WmOAuthLoginCallback callback) {
		WmLog.d(TAG, "startLoginActivity: " + extras.getString("AuthProvider"));
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ThreadPoolManager.run(new Runnable() {
					@Override
					public void run() {
						MutexLock lock = MutexLock.createLock();
							synchronized (WmOAuth.class) {
								// Only one login can be pending: a new request ends the previous
								// one with error code -1, so its callback still fires.
								if (loginLock != null && loginLock.isLock()) {
									WmLog.w(TAG, "release previous lock");
									loginLock.setData(RESULT_KEY, WmError.getResult(DOMAIN, WmErrorCode.WM_ERR_UNKNOWN));
									loginLock.unlock();
								}
								// Published before the activity starts, so a fast result cannot
								// arrive while loginLock is still unset.
								loginLock = lock;
							}
						
					Intent loginIntent = new Intent(activity, LoginActivity.class);
					loginIntent.putExtras(extras);
					activity.startActivityForResult(loginIntent, REQUEST_CODE);
					
					// onActivityResult에서 결과를 받을 때까지 대기
					lock.lock();
					
					// Result data is read from the local lock and not from loginLock, which a
					// newer login may already have replaced.
					final WmError result = (WmError)lock.getData(RESULT_KEY);
					final WmAuthData authData = (WmAuthData)lock.getData(AUTH_DATA_KEY);
					synchronized (WmOAuth.class) {
						// A newer login may already have installed its own lock, which stays.
						if (loginLock == lock) {
							loginLock = null;
						}
					}
					WmLog.d(TAG, "loginWeme> receive result: " + result);
					// The callback always runs on the UI thread, once per login.
					UiThreadManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onLogin(result, authData);
						}
					});
					
					}});
								}
				});
	}
}
