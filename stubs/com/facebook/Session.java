/*
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service that can't be reached here). There
 * is no login screen: opening a session signs in the account of FacebookAccount's file, which
 * accepts, cancels or refuses. The token it issues is kept in shared preferences until
 * closeAndClearTokenInformation, as the SDK's token cache does. State changes reach the callbacks
 * on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {
	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_PERMISSIONS = "permissions";
	private static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String accessToken;
	private String userId;
	private List<String> permissions;
	private int authorizationRequestCode = -1;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(Context context) {
		this.context = context;

		SharedPreferences cache = getTokenCache();
		accessToken = cache.getString(KEY_TOKEN, "");
		userId = cache.getString(KEY_USER_ID, null);
		permissions = new ArrayList<String>(Arrays.asList(TextUtils.split(cache.getString(KEY_PERMISSIONS, ""), ",")));
		state = accessToken.length() > 0 ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Without the login UI only a cached token opens the session; otherwise nothing happens and
	 * null is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED == session.getState() || allowLoginUI) {
			setActiveSession(session);
			session.openForRead(new OpenRequest(activity).setCallback(callback));
			return session;
		}
		return null;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	final String getUserId() {
		return userId;
	}

	final List<String> getPermissions() {
		return permissions;
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * A cached token opens at once; otherwise the session is OPENING until the account answers
	 * the login.
	 */
	public final void openForRead(final OpenRequest openRequest) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("Cannot call openForRead on a session that has already been opened or closed.");
		}
		if (openRequest.callback != null) {
			callbacks.add(openRequest.callback);
		}
		authorizationRequestCode = openRequest.requestCode;

		if (state == SessionState.CREATED_TOKEN_LOADED) {
			postStateChange(SessionState.OPENED, null);
			return;
		}

		postStateChange(SessionState.OPENING, null);
		handler.post(new Runnable() {
			public void run() {
				finishLogin(openRequest.permissions);
			}
		});
	}

	private void finishLogin(List<String> requestedPermissions) {
		if (state != SessionState.OPENING) {
			return;
		}
		JSONObject account = FacebookAccount.read();
		String login = FacebookAccount.getString(account, "login", "accept");

		if ("cancel".equals(login)) {
			postStateChange(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."));
		} else if ("refuse".equals(login)) {
			postStateChange(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed: the user refused the app."));
		} else {
			accessToken = UUID.randomUUID().toString().replace("-", "");
			userId = FacebookAccount.getString(account, "id", null);
			permissions = FacebookAccount.getStrings(account, "permissions");
			grant(requestedPermissions);
			postStateChange(SessionState.OPENED, null);
		}
	}

	/**
	 * The account in FacebookAccount's file grants, refuses or cancels; a grant updates the
	 * token's permissions.
	 */
	public final void requestNewPublishPermissions(final NewPermissionsRequest newPermissionsRequest) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		authorizationRequestCode = newPermissionsRequest.requestCode;

		handler.post(new Runnable() {
			public void run() {
				if (!isOpened()) {
					return;
				}
				String publish = FacebookAccount.getString(FacebookAccount.read(), "publish", "grant");
				if ("cancel".equals(publish)) {
					postStateChange(state, new FacebookOperationCanceledException("User canceled operation."));
				} else {
					if (!"refuse".equals(publish)) {
						grant(newPermissionsRequest.permissions);
					}
					postStateChange(SessionState.OPENED_TOKEN_UPDATED, null);
				}
			}
		});
	}

	/**
	 * The stand-in has no login activity: this only tells whether requestCode is the one of this
	 * session's last login or permission request.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return requestCode == authorizationRequestCode;
	}

	public final void closeAndClearTokenInformation() {
		getTokenCache().edit().clear().commit();
		accessToken = "";
		userId = null;
		permissions = new ArrayList<String>();
		postStateChange(state == SessionState.OPENING ? SessionState.CLOSED_LOGIN_FAILED : SessionState.CLOSED, null);
	}

	private void grant(List<String> newPermissions) {
		for (String permission : newPermissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		getTokenCache().edit()
				.putString(KEY_TOKEN, accessToken)
				.putString(KEY_USER_ID, userId)
				.putString(KEY_PERMISSIONS, TextUtils.join(",", permissions))
				.commit();
	}

	private SharedPreferences getTokenCache() {
		return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
	}

	private void postStateChange(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}

	public static final class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The stand-in keeps one token cache whatever the application id.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static final class OpenRequest {
		private final int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions = Arrays.asList(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;
		private int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}
}
