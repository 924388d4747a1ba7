/*
 * Checks WmPushService's push-permission requests against PlatformServer. Each test starts the
 * game and logs in with a device. It sends allow requests through one shared callback and waits
 * until the callback fills the answer field. The tests check that a request changes only its own
 * flag, and that a fresh login registers a GCM id and takes the server's flags over the local
 * ones. They also check that after logout the server holds no device token for the player, and
 * that requests fail without changing the local flags.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.push.GCMPushManager;
import com.valdaria.weme.service.PushService;

import standin.PlatformServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The reply the shared callback stored last; await empties it before each wait, so only the
	 * reply to the latest request ends that wait.
	 */
	private WmError answer;
	private final WmPushService.WmRequestAllowPushMessageCallback callback = new WmPushService.WmRequestAllowPushMessageCallback() {
		@Override
		public void onResponseAllowPushMessage(WmError result) {
			answer = result;
		}
	};

	@Before
	public void setUp() {
		Host.startGame();
	}

	/**
	 * Empties answer and then blocks until the callback stores a new reply, so the request just
	 * sent is the one whose reply is read.
	 */
	private void await(String what) {
		answer = null;
		Await.until(what, () -> answer != null);
	}

	@Test
	public void allowRequestsReachTheServerAndChangeOnlyTheirFlag() {
		PlayerActions.loginDevice();
		WmPushService.requestAllowPushMessage(true, callback);
		// Each request is waited out before the next is sent, so the three replies never overlap
		// in the single answer field.
		await("allow push");
		WmPushService.requestAllowPushAdvertisement(true, callback);
		await("allow advertisement");
		WmPushService.requestAllowPushAtNight(false, callback);
		await("allow at night");
		// Only the last reply is checked, because each wait overwrites answer.
		assertTrue(answer.isSuccess());
		assertTrue(WmPushService.isAllowPushMessage());
		// At-night was requested as false while the other two were requested as true, so each flag
		// shows its own request's value.
		assertFalse(WmPushService.isAllowPushAtNight());
		assertTrue(WmPushService.isAllowPushAdvertisement());
	}

	@Test
	public void loginRegistersTheGcmIdAndTakesTheServersFlags() {
		PlayerActions.loginDevice();
		// Turns advertisement off on the server, so the server's value differs from the local one
		// set next.
		WmPushService.requestAllowPushAdvertisement(false, callback);
		await("allow advertisement");
		// All three local flags are set true, so a false advertisement flag after the second login
		// can only have come from the server.
		PushService.setLocalAllowPushSettings(true, true, true);

		PlayerActions.loginDevice();
		// The second login is done once the server's false advertisement flag has replaced the
		// local true.
		Await.until("the push registration", () -> !WmPushService.isAllowPushAdvertisement());
		// The GCM registration id kept for the SDK's context must be non-empty after login.
		assertFalse(GCMPushManager.getRegistrationId(WmCore.getInstance().getContext()).isEmpty());
		assertTrue(WmPushService.isAllowPushMessage());
	}

	@Test
	public void logoutEndsThePushRegistrationAndRefusesRequests() {
		// a device of its own, so that no token an earlier test left on the stand-in counts
		Settings.Secure.putString(WmCore.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e00000019");
		PlayerActions.loginDevice();
		String playerKey = WmCore.getInstance().getPlayerKey();
		// Waits until the server has stored a device token under this player key, which shows that
		// push registration finished.
		Await.until("the push registration", () -> PlatformServer.pushSetting(playerKey).get("deviceToken") != null);
		assertTrue(PlayerActions.logout().isSuccess());
		// Logout must remove the device token from the server.
		assertNull(PlatformServer.pushSetting(playerKey).get("deviceToken"));

		// The local flags are set true so that the next check shows the refused request left them
		// unchanged.
		PushService.setLocalAllowPushSettings(true, true, true);
		WmPushService.requestAllowPushMessage(false, callback);
		await("allow push");
		// With no logged-in player the request fails, and the local message flag stays true.
		assertFalse(answer.isSuccess());
		assertTrue(WmPushService.isAllowPushMessage());
	}
}
