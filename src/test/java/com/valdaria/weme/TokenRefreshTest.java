/*
 * Runs the SDK's automatic login check and asserts what happens to tokens. Tests sign in through
 * SignInUser and then change the saved WmAuthData in place, either setting its expiry to the
 * gate's current time or replacing the access token with one the server refuses. They then trigger
 * the check with resume, with a restart through Host.startGame, or with a connectivity broadcast
 * after TonicService.disconnect. Expiry values are epoch milliseconds measured on the gate info's
 * clock, which the tests read back with gateTime.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.auth.google.GoogleAuthService;
import com.valdaria.weme.auth.naver.NaverAuthService;
import com.valdaria.weme.auth.weme.WemeAuthService;
import com.valdaria.weme.auth.yahoo.japan.YahooJapanAuthService;
import com.valdaria.weme.service.TonicService;

/** The automatic login check (start, resume) refreshes expiring tokens; a failed refresh clears the saved login. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {
	private Activity game;

	@Before
	public void start() {
		game = Host.startGame().get();
	}

	/**
	 * Reads the gate info's timestamp in epoch milliseconds, the unit the tests write into
	 * expires_in.
	 */
	private static long gateTime() {
		return WmCore.getInstance().getGateInfo().getTimestamp().getTime();
	}

	private static WmError resume() {
		WmError[] result = new WmError[1];
		WmCore.getInstance().resume(r -> result[0] = r);
		Await.until("resume", () -> result[0] != null);
		return result[0];
	}

	@Test
	public void resumeRefreshesExpiringTokens() {
		for (String provider : new String[] { "weme", "google", "naver", "yahoojp" }) {
			WmAuthData saved = SignInUser.signIn(game, provider, 0);
			String token = saved.getAuthData("accessToken");
			// An expiry equal to the gate time falls inside the refresh margin, so resume must
			// refresh this provider's token.
			saved.putAuthData("expires_in", String.valueOf(gateTime()));
			assertTrue(provider, resume().isSuccess());
			WmAuthData refreshed = WmCore.getInstance().getAuthData();
			// The auth data read back from WmCore must carry a new access token.
			assertNotEquals(provider, token, refreshed.getAuthData("accessToken"));
			// The weme provider's stored expiry is not checked against the gate clock.
			if (!provider.equals("weme")) {
				// the provider's seconds become an epoch time on the gate's clock
				assertEquals(provider, String.valueOf(gateTime() + 3600 * 1000L), refreshed.getAuthData("expires_in"));
			}
		}
	}

	@Test
	public void failedRefreshAtStartClearsTheSavedLogin() {
		WmAuthData saved = SignInUser.signIn(game, "weme", 0);
		// The changed data is saved through AuthService so that the restart below reads the
		// refused token.
		saved.putAuthData("accessToken", "0123");
		AuthService.setAuthData(saved);
		// The restart runs the login check with the bad token; the failed refresh removes the
		// saved login, so nothing is authorized.
		Host.startGame();
		assertNull(WmCore.getInstance().getAuthData());
		assertFalse(WmCore.getInstance().isAuthorized());
		// With no login left, resume answers not-initialized.
		assertEquals(WmError.WmErrorCode.WM_ERR_NOT_INITIALIZED, resume().getCode());
	}

	@Test
	public void failedRefreshOnReconnectLeavesNoUserId() {
		WmAuthData saved = SignInUser.signIn(game, "weme", 0);
		saved.putAuthData("accessToken", "0123");
		// The expiry is set to the gate time so that the reconnect must refresh, with the bad
		// token.
		saved.putAuthData("expires_in", String.valueOf(gateTime()));
		TonicService.disconnect();
		// After Tonic is disconnected, the connectivity broadcast starts the reconnect that runs
		// the check.
		game.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Await.until("the failed refresh", () -> WmCore.getInstance().getAuthData() == null);
		// Unlike a restart, the session stays authorized, but the auth data and the user id are
		// gone.
		assertTrue(WmCore.getInstance().isAuthorized());
		assertNull(AuthService.getUserId());
	}

	@Test
	public void expiryIsJudgedAgainstTheGateTimeWithThirtySecondsToSpare() {
		// All four services' checks are run on the same data object, whose provider is weme.
		List<Predicate<WmAuthData>> checks = Arrays.asList(WemeAuthService::isNeedRefreshToken, GoogleAuthService::isNeedRefreshToken,
				NaverAuthService::isNeedRefreshToken, YahooJapanAuthService::isNeedRefreshToken);
		WmAuthData data = WmAuthData.createAuthData("weme");
		for (Predicate<WmAuthData> needsRefresh : checks) {
			// Worked case with gate time T: T+29000 is under 30 seconds away and needs a refresh,
			// T+31000 does not, and a missing expiry always needs one.
			data.putAuthData("expires_in", String.valueOf(gateTime() + 29 * 1000));
			assertTrue(needsRefresh.test(data));
			data.putAuthData("expires_in", String.valueOf(gateTime() + 31 * 1000));
			assertFalse(needsRefresh.test(data));
			data.putAuthData("expires_in", null);
			assertTrue(needsRefresh.test(data));
		}
	}
}
