/*
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service that can't be reached here). There
 * is no login screen: opening a session signs in the account of FacebookAccount's file, which
 * accepts, cancels or refuses. An accepted login takes its token from Facebook's sign-in page,
 * which the platform's stand-in server plays (wm_oauth's facebook authorize_URL and user_info_URL
 * for the started server zone), for the application id the session was built with, so the
 * platform accepts the token. The token is kept in shared preferences until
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

import com.valdaria.weme.WmCore;
import com.valdaria.weme.serverInfo.WmOAuthServerInfo;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Session {
	private static final String TOKEN_CACHE = "facebook-standin.token";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_PERMISSIONS = "permissions";
	private static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 7301;

	private static Session activeSession;

	private final Context context;
	private final String applicationId;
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

	private Session(Context context, String applicationId) {
		this.context = context;
		this.applicationId = applicationId;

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
		// The previous session is left as it is, unlike the SDK, which closes it and broadcasts
		// the change.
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
		// The requested permissions are not checked here. The SDK throws a FacebookException when
		// a read request names a publish permission.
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
			postStateChange(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("The account cancelled the sign-in."));
		} else if ("refuse".equals(login)) {
			postStateChange(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("The account refused to sign in to the app."));
		} else {
			userId = FacebookAccount.getString(account, "id", null);
			try {
				accessToken = signIn(userId);
			} catch (Exception ex) {
				postStateChange(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Sign-in did not succeed: " + ex));
				return;
			}
			permissions = FacebookAccount.getStrings(account, "permissions");
			grant(requestedPermissions);
			postStateChange(SessionState.OPENED, null);
		}
	}

	/**
	 * Of the tokens the sign-in page offers (one per account it knows), the one whose user, asked
	 * of the user-info page, is the given account.
	 */
	private String signIn(String accountId) throws Exception {
		WmOAuthServerInfo.WmOauthProviderInfo facebook = WmOAuthServerInfo
				.getServerInfoWithServerZone(context, WmCore.getInstance().getConfiguration().getServerZone()).getFacebook();
		Matcher token = Pattern.compile("#access_token=(\\w+)").matcher(
				fetch(facebook.getAuthorize_URL() + "&client_id=" + applicationId + "&redirect_uri=fbconnect://success&response_type=token"));
		while (token.find()) {
			JSONObject me = (JSONObject) new JSONParser().parse(fetch(facebook.getUser_info_URL() + "?access_token=" + token.group(1)));
			if (me.get("id").equals(accountId)) {
				return token.group(1);
			}
		}
		throw new FacebookException("the sign-in page does not know the account " + accountId);
	}

	private static String fetch(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/**
	 * The account in FacebookAccount's file grants, refuses or cancels; a grant updates the
	 * token's permissions.
	 */
	public final void requestNewPublishPermissions(final NewPermissionsRequest newPermissionsRequest) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("New permissions can be asked for only while the session is open.");
		}
		authorizationRequestCode = newPermissionsRequest.requestCode;

		handler.post(new Runnable() {
			public void run() {
				if (!isOpened()) {
					return;
				}
				String publish = FacebookAccount.getString(FacebookAccount.read(), "publish", "grant");
				if ("cancel".equals(publish)) {
					postStateChange(state, new FacebookOperationCanceledException("The account cancelled the permission request."));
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
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The stand-in keeps one token cache whatever the application id; the id goes to the
		 * sign-in page.
		 */
		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			// A null application id is not looked up in the manifest as the SDK does; it reaches
			// the sign-in page as the text "null".
			return new Session(context, applicationId);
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
