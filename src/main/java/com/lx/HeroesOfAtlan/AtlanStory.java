package com.lx.HeroesOfAtlan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.lx.HeroesOfAtlan.Fyber.FyberManager;
import com.lx.HeroesOfAtlan.facebook.FacebookManager;
import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmLog;

/**
 * The game's activity: it hosts the native game, which calls the shell's static Java entry points
 * and receives their results through the native methods below.
 */
public class AtlanStory extends Activity {
	/**
	 * Tag for the SDK log calls made here.
	 */
	private static final String TAG = "AtlanStory";

	/** 5 while Facebook UI may show over the game, 0 otherwise (set by FacebookManager). */
	public static int ACTIVITY_STATE = 0;

	/**
	 * The native game receives each result through these methods. Their names and parameter types
	 * must match the native side, or the call fails when it is made.
	 */
	public static native void nativeRecvFacebookAccessTokenCheck(boolean isValid);
	public static native void nativeRecvLoginFacebookResult(String result);
	public static native void nativeRecvFacebookGetFriendList(String friendList);
	public static native void nativeRecvWemeWithDraw(boolean isSuccess);
	public static native void nativeRecvLoginDeviceResult(String result);
	public static native void nativeRecvFacebookOpenGraphPermissionResult(int result);
	public static native void nativeRecvLogoutWemeResult(boolean isSuccess);
	public static native void nativeFacebookSendMessage(int result);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookManager.createSession(this);
		FyberManager.setActivity(this);

		// Server zone, game code, version, domain and market all come from string resources, so
		// each build sets its values there.
		WmConfiguration configuration = new WmConfiguration(WmServerZone.getServerZone(getString(R.string.wm_server_zone)),
				getString(R.string.wm_game_code), getString(R.string.wm_game_version), getString(R.string.wm_domain), getString(R.string.wm_market));
		WmCore.start(this, configuration, new WmCore.WmStartCallback() {
			@Override
			public void onStart(WmError result) {
				// A failed start is only logged. Nothing here stops the game.
				WmLog.i(TAG, "onStart: " + result);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while the SDK has no instance.
		if (WmCore.getInstance() != null) {
			WmCore.getInstance().resume(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (WmCore.getInstance() != null) {
			WmCore.getInstance().suspend(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// no session is active after a Facebook logout or on a fresh install
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		// The SDK gets every activity result, even with no Facebook session. Its sign-in screen
		// still answers after a Facebook logout.
		WmCore.onActivityResult(requestCode, resultCode, data);
	}
}
