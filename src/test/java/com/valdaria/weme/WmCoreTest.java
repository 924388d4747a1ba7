/*
 * The static helpers start, login and deviceAuthData each make one asynchronous SDK call, wait
 * with Await until its callback fills an AtomicReference, and return that value. SignInUser and
 * TokenRefreshTest use login as well. Most tests start with Host.startGame and
 * PlayerActions.loginDevice. Tests that change PlatformServer's game domain values call
 * Host.prepare first and put the value back in a finally block, so later tests see the usual
 * value.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.WmCommonTypes.WmServerZone;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.gate.info.WmGateInfo;

import standin.PlatformServer;

/** The SDK's start, session, logout and withdraw, requests and presence. */
@RunWith(RobolectricTestRunner.class)
public class WmCoreTest {

	/**
	 * Starts the SDK in the KR beta zone with the given game code and version, after Host.prepare,
	 * and returns the start error.
	 */
	public static WmError start(String game, String version) {
		Host.prepare();
		final AtomicReference<WmError> result = new AtomicReference<WmError>();
		WmCore.start(RuntimeEnvironment.getApplication(), new WmConfiguration(WmServerZone.WM_SERVER_ZONE_KR_BETA, game, version, "weme", "google"),
				new WmCore.WmStartCallback() {
					@Override
					public void onStart(WmError e) {
						result.set(e);
					}
				});
		Await.until("start", () -> result.get() != null);
		return result.get();
	}

	static WmError login(WmAuthData authData) {
		final AtomicReference<WmError> result = new AtomicReference<WmError>();
		WmCore.getInstance().login(authData, new WmCore.WmLoginCallback() {
			@Override
			public void onLogin(WmError e) {
				result.set(e);
			}
		});
		Await.until("login", () -> result.get() != null);
		return result.get();
	}

	static WmAuthData deviceAuthData() {
		final AtomicReference<WmAuthData> data = new AtomicReference<WmAuthData>();
		WmDeviceAuth.loginDevice(new WmDeviceAuth.WmDeviceLoginCallback() {
			@Override
			public void onLogin(WmError result, WmAuthData authData) {
				// A failed device auth fails the assertion inside the callback before data is set.
				assertTrue(result.toString(), result.isSuccess());
				data.set(authData);
			}
		});
		Await.until("device auth", () -> data.get() != null);
		return data.get();
	}

	@Test
	public void startLoadsGateInfoAndInitialisesModules() {
		Host.startGame();
		assertEquals("onStart: " + WmError.getSuccessResult("WmCore"), Host.startResult);
		WmCore core = WmCore.getInstance();
		assertEquals("10001", core.getGameId());
		assertEquals("atlan", core.getConfiguration().getGameCode());
		assertEquals("1.6.0", WmCore.getSdkVersion(core.getContext()));
		// Starting alone logs no one in, so there is no player key.
		assertFalse(core.isAuthorized());
		assertNull(core.getPlayerKey());
	}

	@Test
	public void startWithAnUnknownGateGivesItsError() {
		WmError result = start("nosuchgame", "1.0.0");
		assertFalse(result.isSuccess());
		// A failed start leaves WmCore with no instance.
		assertNull(WmCore.getInstance());
	}

	@Test
	public void loginResumeSuspendAndSessionQueries() {
		Host.startGame();
		PlayerActions.loginDevice();
		WmCore core = WmCore.getInstance();
		assertTrue(core.isAuthorized());
		assertNotNull(core.getPlayerKey());
		assertEquals("device", core.getAuthData().getAuthProvider());
		assertTrue(WmDeviceAuth.isDeviceLogin());

		final AtomicReference<WmError> suspended = new AtomicReference<WmError>();
		// A suspend followed by a resume must both succeed and leave the session authorized.
		core.suspend(result -> suspended.set(result));
		Await.until("suspend", () -> suspended.get() != null);
		assertTrue(suspended.get().isSuccess());

		final AtomicReference<WmError> resumed = new AtomicReference<WmError>();
		core.resume(result -> resumed.set(result));
		Await.until("resume", () -> resumed.get() != null);
		assertTrue(resumed.get().toString(), resumed.get().isSuccess());
		assertTrue(core.isAuthorized());
	}

	@Test
	public void gateInfoListenerHearsTheRefresh() {
		Host.prepare();
		// A lifeTime of 1 makes the gate info expire quickly, so the refresh listener fires within
		// the wait.
		PlatformServer.setGameDomainValue("atlan", "lifeTime", "1");
		try {
			Host.startGame();
			final AtomicReference<WmGateInfo> updated = new AtomicReference<WmGateInfo>();
			WmCore.getInstance().addGateInfoUpdateListener(info -> updated.set(info));
			Await.until("the gate refresh", () -> updated.get() != null);
			assertEquals("10001", updated.get().getGameDomain().getGameId());
		} finally {
			PlatformServer.setGameDomainValue("atlan", "lifeTime", "300");
		}
	}

	@Test
	public void restrictedPlayerGetsItsRestrictionInfo() {
		Activity game = Host.startGame().get();
		SignInUser.signIn(game, "facebook", 0);

		// Account 1 in the server's data is the restricted one; the login answers with an error
		// whose detail holds the restriction.
		WmError result = login(SignInUser.authData(game, "facebook", 1)); // the account restricted in the server's data
		assertEquals(WmErrorCode.WM_ERR_RESTRICTED_PLAYER, result.getCode());
		WmCore.WmRestrictionInfo info = (WmCore.WmRestrictionInfo) result.getDetail();
		assertEquals("R02", info.getCode());
		assertEquals("Account sharing", info.getReason());
		assertEquals(4102444800000L, info.getPermitDate().getTime());
	}

	@Test
	public void logoutAndWithdraw() {
		Host.startGame();
		PlayerActions.loginDevice();
		String playerKey = WmCore.getInstance().getPlayerKey();

		// Logout ends authorization, but the same device logs back in as the same player.
		assertTrue(PlayerActions.logout().isSuccess());
		assertFalse(WmCore.getInstance().isAuthorized());

		PlayerActions.loginDevice();
		assertEquals(playerKey, WmCore.getInstance().getPlayerKey());
		final AtomicReference<WmError> withdrawn = new AtomicReference<WmError>();
		// Withdrawing removes the player, so the next device login gets a new player key.
		WmCore.getInstance().withdraw(result -> withdrawn.set(result));
		Await.until("withdraw", () -> withdrawn.get() != null);
		assertTrue(withdrawn.get().isSuccess());
		assertFalse(WmCore.getInstance().isAuthorized());

		PlayerActions.loginDevice();
		assertNotEquals(playerKey, WmCore.getInstance().getPlayerKey());
	}

	@Test
	public void requestGoesThroughTonicAndTimesOut() {
		Host.startGame();
		PlayerActions.loginDevice();
		Map<String, Object> header = new LinkedHashMap<String, Object>();
		header.put("h", "1");
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("gold", 10L);

		// Holds the result, the URI and the response, which the echo callback fills.
		final Object[] echoed = new Object[3];
		WmCore.getInstance().request("game://atlan/1.0/shop/buy", header, body, (result, uri, responseHeader, response) -> {
			echoed[0] = result;
			echoed[1] = uri;
			echoed[2] = response;
		});
		Await.until("the echo", () -> echoed[0] != null);
		assertTrue(echoed[0].toString(), ((WmError) echoed[0]).isSuccess());
		assertEquals("game://atlan/1.0/shop/buy", echoed[1]);
		// The server's response echoes the sent body under "body", so gold comes back as 10L.
		assertEquals(10L, ((Map<?, ?>) ((Map<?, ?>) echoed[2]).get("body")).get("gold"));

		// record/client is never answered, so the wait ends in a timeout
		final AtomicReference<WmError> unanswered = new AtomicReference<WmError>();
		// No header is sent, and the extra argument 1 goes to the request overload that waits for
		// a reply.
		WmCore.getInstance().request("auth://1.0/record/client", null, body, 1, (result, uri, h, response) -> unanswered.set(result));
		Await.until("the timeout", () -> unanswered.get() != null);
		assertEquals(WmErrorCode.WM_ERR_TIMEOUT, unanswered.get().getCode());
	}

	@Test
	public void presenceSendsHeartbeatsAfterLogin() {
		Host.prepare();
		// A heartbeat interval of 1 lets two heartbeats arrive within the wait; 120 is put back
		// afterwards.
		PlatformServer.setGameDomainValue("atlan", "heartBeatInterval", "1");
		try {
			Host.startGame();
			PlayerActions.loginDevice();
			String playerKey = WmCore.getInstance().getPlayerKey();
			// The null check comes first because lastHeartbeat is null before any heartbeat, and
			// comparing null with 2 would fail.
			Await.until("two heartbeats", () -> PlatformServer.lastHeartbeat(playerKey) != null && PlatformServer.lastHeartbeat(playerKey) >= 2);
		} finally {
			PlatformServer.setGameDomainValue("atlan", "heartBeatInterval", "120");
		}
	}

	@Test
	public void gatePlayabilityDecidesLogin() {
		// Start succeeds in every case; the gate then decides login. atlanmt gives maintenance,
		// 0.9.0 an invalid version, 0.8.0 a closed service, and 0.9.5 is allowed.
		assertTrue(start("atlanmt", "1.0.0").isSuccess());
		assertEquals(WmErrorCode.WM_ERR_UNDER_MAINTENANCE, login(deviceAuthData()).getCode());

		assertTrue(start("atlan", "0.9.0").isSuccess());
		assertEquals(WmErrorCode.WM_ERR_INVALID_VERSION, login(deviceAuthData()).getCode());

		assertTrue(start("atlan", "0.8.0").isSuccess());
		assertEquals(WmErrorCode.WM_ERR_SERVICE_CLOSED, login(deviceAuthData()).getCode());

		assertTrue(start("atlan", "0.9.5").isSuccess());
		assertTrue(login(deviceAuthData()).isSuccess());
	}

	@Test
	public void savedLoginSurvivesARestart() {
		Host.startGame();
		PlayerActions.loginDevice();
		String playerKey = WmCore.getInstance().getPlayerKey();

		// A restart without logout restores the saved device login with the same player key.
		Host.startGame();
		assertTrue(WmCore.getInstance().isAuthorized());
		assertEquals(playerKey, WmCore.getInstance().getPlayerKey());
		assertEquals("device", WmCore.getInstance().getAuthData().getAuthProvider());
	}
}
