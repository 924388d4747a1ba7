/*
 * Calls FacebookManager's static entry points as the native game does and checks what each one
 * delivered to the native receive methods, as recorded by ShadowAtlanStory. Each test starts a
 * fresh game with the default account file, and account rewrites a copy of that file to make
 * Facebook answer differently. call clears the record, runs the entry point, and then pumps the
 * main looper through Await.until until the named native method has a value. Within a test, login
 * state carries from one call to the next, so the order of calls matters.
 */
package com.lx.HeroesOfAtlan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.facebook.FacebookAccount;
import com.facebook.Session;
import com.lx.HeroesOfAtlan.facebook.FacebookManager;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmDeviceAuth;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmOAuth;
import com.valdaria.weme.WmOAuth.WmOAuthDisplayOrientation;

/**
 * FacebookManager's entry points called as the native game calls them, after the game has
 * started; the results are read where the native game gets them (ShadowAtlanStory).
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest {
	/**
	 * The path is relative to the test's working directory; it is set before and after each test
	 * so a rewritten account never carries into the next one.
	 */
	private static final File ACCOUNT = new File("stubs/facebook-account.json");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AtlanStory game;

	@Before
	public void startGame() {
		FacebookAccount.setFile(ACCOUNT);
		// Clearing here means no result from an earlier test can be read.
		ShadowAtlanStory.received.clear();
		game = Host.startGame().get();
	}

	@After
	public void restoreAccount() {
		FacebookAccount.setFile(ACCOUNT);
	}

	/** The device's Facebook account: the default file with the given key/value pairs changed. */
	private void account(String... pairs) throws Exception {
		String json = new String(Files.readAllBytes(ACCOUNT.toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < pairs.length; i += 2) {
			// Each pair replaces only the first "key": "value" written with one space after the
			// colon, so the file's formatting must match that, and a new value must not itself
			// contain a quote.
			json = json.replaceFirst("\"" + pairs[i] + "\": \"[^\"]*\"", "\"" + pairs[i] + "\": \"" + pairs[i + 1] + "\"");
		}
		// Each call writes a new temporary file, which the TemporaryFolder rule deletes after the
		// test.
		File file = folder.newFile();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		FacebookAccount.setFile(file);
	}

	/** Makes the call and returns what then reached the native method. */
	private static String call(Runnable call, String nativeMethod) {
		// Clearing first makes last(nativeMethod) return only what this call produced, not an
		// earlier result.
		ShadowAtlanStory.received.clear();
		call.run();
		// Await.until fails with an AssertionError after about a thousand rounds if the native
		// method is never reached.
		Await.until(nativeMethod, () -> ShadowAtlanStory.last(nativeMethod) != null);
		return ShadowAtlanStory.last(nativeMethod);
	}

	private static int facebookLogin() throws Exception {
		// nResult is the result code inside the login JSON the native game receives.
		return new JSONObject(call(FacebookManager::facebookLogin, "nativeRecvLoginFacebookResult")).getInt("nResult");
	}

	@Test
	public void facebookLoginReplacesDeviceLoginAndSignsInToPlatform() throws Exception {
		// The test starts from a device login so it shows the Facebook login taking over from it.
		call(FacebookManager::deviceLogin, "nativeRecvLoginDeviceResult");
		assertTrue(WmDeviceAuth.isDeviceLogin());

		JSONObject result = new JSONObject(call(FacebookManager::facebookLogin, "nativeRecvLoginFacebookResult"));

		assertEquals(0, result.getInt("nResult"));
		assertEquals("100000000000101", result.getString("user_id"));
		assertEquals(Session.getActiveSession().getAccessToken(), result.getString("accessToken"));
		// The platform's auth data now names facebook as its provider, which shows the platform
		// sign-in followed the Facebook one.
		assertEquals("facebook", WmCore.getInstance().getAuthData().getAuthProvider());
		// ACTIVITY_STATE back at 0 shows no Facebook UI is left over the game.
		assertEquals(0, AtlanStory.ACTIVITY_STATE);
	}

	@Test
	public void failedFacebookOrPlatformLoginGivesItsResult() throws Exception {
		// Each account change alters one answer: a cancelled login gives 6 and a refused one gives
		// 2, and an account with a different id and name gives 4.
		account("login", "cancel");
		assertEquals(6, facebookLogin());
		account("login", "refuse");
		assertEquals(2, facebookLogin());
		assertEquals(0, AtlanStory.ACTIVITY_STATE);
		account("id", "100000000000102", "name", "Eli Storm");
		assertEquals(4, facebookLogin());
	}

	@Test
	public void openSessionWhoseAccountRefusedTheAppFailsTheMeRequest() throws Exception {
		assertEquals(0, facebookLogin());
		account("login", "refuse");
		// The session stays open after the first login, so a refusing account now fails later and
		// gives 3 instead of the 2 a fresh refusal gives.
		assertEquals(3, facebookLogin());
	}

	@Test
	public void accessTokenCheck() throws Exception {
		// Native boolean results are recorded as text, hence the string "false".
		assertEquals("false", call(FacebookManager::facebookAccessTokenCheck, "nativeRecvFacebookAccessTokenCheck"));

		facebookLogin();
		assertEquals("true", call(FacebookManager::facebookAccessTokenCheck, "nativeRecvFacebookAccessTokenCheck"));

		account("login", "refuse");
		// A refusing account makes the check false even though a login succeeded earlier.
		assertEquals("false", call(FacebookManager::facebookAccessTokenCheck, "nativeRecvFacebookAccessTokenCheck"));
	}

	@Test
	public void logoutClearsTheCachedToken() throws Exception {
		facebookLogin();
		FacebookManager.facebookLogout();
		// Logout leaves no active session, the case AtlanStory.onActivityResult checks for.
		assertNull(Session.getActiveSession());

		assertEquals("false", call(FacebookManager::facebookAccessTokenCheck, "nativeRecvFacebookAccessTokenCheck"));

		// with no session active, the platform sign-in screen's answer still reaches the SDK
		WmError[] answer = new WmError[1];
		// Starts a platform sign-in with no session active; the sign-in activity's result must
		// still reach the SDK through AtlanStory.onActivityResult.
		WmOAuth.loginWeme(game, WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT, "atlan-weme-client", "atlan-weme-secret",
				(result, authData) -> answer[0] = result);
		Await.until("the sign-in screen", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
		// Answers the sign-in activity with the cancel code as its result code, which the callback
		// must then report.
		shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, WmErrorCode.WM_ERR_USER_CANCELED, null);
		Await.until("the sign-in answer", () -> answer[0] != null);
		assertEquals(WmErrorCode.WM_ERR_USER_CANCELED, answer[0].getCode());
	}

	@Test
	public void friendListNeedsAnOpenSession() throws Exception {
		// Without a login, the friend list arrives as an empty string.
		assertEquals("", call(FacebookManager::facebookGetFriendList, "nativeRecvFacebookGetFriendList"));

		facebookLogin();
		// With a session open, the result holds two arrays, friend_list and appFriend_list.
		JSONObject lists = new JSONObject(call(FacebookManager::facebookGetFriendList, "nativeRecvFacebookGetFriendList"));
		assertEquals("AaInvitableFriendToken3", lists.getJSONArray("friend_list").getJSONObject(0).getString("user_id"));
		assertEquals("100000000000002", lists.getJSONArray("appFriend_list").getJSONObject(0).getString("user_id"));
	}

	@Test
	public void openGraphPermissionAskedThenGranted() throws Exception {
		facebookLogin();
		FacebookManager.facebookOpenGraphPermission();
		// The first call only brings up the permission dialog, seen as ACTIVITY_STATE 5, and sends
		// no result yet.
		Await.until("the permission dialog", () -> AtlanStory.ACTIVITY_STATE == 5);
		assertNull(ShadowAtlanStory.last("nativeRecvFacebookOpenGraphPermissionResult"));

		// Calling again after that delivers 0 and puts ACTIVITY_STATE back to 0.
		assertEquals("0", call(FacebookManager::facebookOpenGraphPermission, "nativeRecvFacebookOpenGraphPermissionResult"));
		assertEquals(0, AtlanStory.ACTIVITY_STATE);
	}

	@Test
	public void sendMessageSentOrCancelled() throws Exception {
		facebookLogin();
		// A sent request gives 3; with the account set to cancel app requests, the same call gives
		// 1.
		assertEquals("3", call(() -> FacebookManager.facebookSendMessage("100000000000002", "Join my guild"), "nativeFacebookSendMessage"));

		account("app_request", "cancel");
		assertEquals("1", call(() -> FacebookManager.facebookSendMessage("100000000000002", "Join my guild"), "nativeFacebookSendMessage"));
	}

	@Test
	public void deviceLoginGivesDeviceKeyAndSeq() throws Exception {
		JSONObject result = new JSONObject(call(FacebookManager::deviceLogin, "nativeRecvLoginDeviceResult"));

		// deviceseq in the result matches the deviceSeq auth data the SDK holds.
		assertEquals(WmCore.getInstance().getAuthData().getAuthData("deviceSeq"), result.getString("deviceseq"));
		assertTrue(result.getString("devicekey").length() > 0);
		assertTrue(WmDeviceAuth.isDeviceLogin());
	}

	@Test
	public void logoutAndWithdrawNeedASignedInPlayer() throws Exception {
		call(FacebookManager::deviceLogin, "nativeRecvLoginDeviceResult");
		// While signed in, logout succeeds; a second logout with no one signed in reports false.
		assertEquals("true", call(FacebookManager::wemeLogout, "nativeRecvLogoutWemeResult"));
		assertEquals("false", call(FacebookManager::wemeLogout, "nativeRecvLogoutWemeResult"));

		call(FacebookManager::deviceLogin, "nativeRecvLoginDeviceResult");
		// Withdrawal behaves the same way after a new device login.
		assertEquals("true", call(FacebookManager::wemeWithdraw, "nativeRecvWemeWithDraw"));
		assertEquals("false", call(FacebookManager::wemeWithdraw, "nativeRecvWemeWithDraw"));
	}
}
