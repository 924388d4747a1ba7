/*
 * Stand-in for the native game, which is not here: a Robolectric shadow (robolectric.properties
 * registers it) that receives AtlanStory's native calls, prints each one and keeps it in order as
 * "name:value" so runs and tests can read the results.
 */
package com.lx.HeroesOfAtlan;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Receives AtlanStory's native calls in place of the native game. */
@Implements(AtlanStory.class)
public class ShadowAtlanStory extends ShadowActivity {
	public static final List<String> received = new ArrayList<String>();

	private static void receive(String name, Object value) {
		String call = name + ":" + value;
		System.out.println("native game <- " + call);
		synchronized (received) {
			received.add(call);
		}
	}

	/** The last value that reached the native method, or null. */
	public static String last(String name) {
		synchronized (received) {
			for (int i = received.size() - 1; i >= 0; i--) {
				if (received.get(i).startsWith(name + ":")) {
					return received.get(i).substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	@Implementation
	protected static void nativeRecvFacebookAccessTokenCheck(boolean isValid) {
		receive("nativeRecvFacebookAccessTokenCheck", isValid);
	}

	@Implementation
	protected static void nativeRecvLoginFacebookResult(String result) {
		receive("nativeRecvLoginFacebookResult", result);
	}

	@Implementation
	protected static void nativeRecvFacebookGetFriendList(String friendList) {
		receive("nativeRecvFacebookGetFriendList", friendList);
	}

	@Implementation
	protected static void nativeRecvWemeWithDraw(boolean isSuccess) {
		receive("nativeRecvWemeWithDraw", isSuccess);
	}

	@Implementation
	protected static void nativeRecvLoginDeviceResult(String result) {
		receive("nativeRecvLoginDeviceResult", result);
	}

	@Implementation
	protected static void nativeRecvFacebookOpenGraphPermissionResult(int result) {
		receive("nativeRecvFacebookOpenGraphPermissionResult", result);
	}

	@Implementation
	protected static void nativeRecvLogoutWemeResult(boolean isSuccess) {
		receive("nativeRecvLogoutWemeResult", isSuccess);
	}

	@Implementation
	protected static void nativeFacebookSendMessage(int result) {
		receive("nativeFacebookSendMessage", result);
	}
}
