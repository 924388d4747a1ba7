/*
 * Drives provider sign-in from start to finish. A test asks SignInUser to open a provider's
 * dialog, follows a link on the dialog's page through PlayerActions, and waits for the WmOAuth
 * callback to fill result and authData. When the dialog runs inside LoginActivity, the intent the
 * game started is built into a real activity, and that activity's result is handed to
 * WmCore.onActivityResult before the callback fires. The follow helpers can rewrite the link with
 * a regex to change its state, code or token first.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmOAuth.WmOAuthDisplayOrientation;
import com.valdaria.weme.oauth.LoginActivity;

import standin.PlatformServer;

/**
 * Provider sign-in through the login dialogs, directly and inside LoginActivity (its result passed
 * on to WmCore.onActivityResult as AtlanStory does), then WmCore.login with the returned auth data;
 * then the dialogs' state and nonce checks and the error codes they map.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The game activity returned by Host.startGame; sign-ins begin from it, and its shadow records
	 * the LoginActivity start.
	 */
	private Activity game;
	private WmError result;
	private WmAuthData authData;
	private LoginActivity loginActivity;
	/**
	 * Shared by every sign-in in a test; failures are checked by finding authData still null after
	 * the callback.
	 */
	private final WmOAuth.WmOAuthLoginCallback callback = (r, data) -> {
		result = r;
		authData = data;
	};

	@Before
	public void start() {
		game = Host.startGame().get();
	}

	/**
	 * Blocks until the callback has set result, so callers that sign in more than once must empty
	 * result first.
	 */
	private WmError awaitResult() {
		Await.until("the sign-in result", () -> result != null);
		return result;
	}

	/** Asks for the provider's sign-in with an orientation and starts the LoginActivity the SDK asked for; returns the dialog's WebView. */
	private WebView inLoginActivity(String provider, WmOAuthDisplayOrientation orientation) {
		String dialog = SignInUser.begin(game, provider, orientation, callback);
		// Waits for the SDK's startActivityForResult; peeking leaves the intent in place for the
		// get on the next line.
		Await.until("LoginActivity started", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The start must carry WmOAuth.REQUEST_CODE, the same code passResult later hands to
		// WmCore.onActivityResult.
		assertEquals(WmOAuth.REQUEST_CODE, started.requestCode);
		// The activity is built and set up from the started intent, so the dialog opens inside it.
		loginActivity = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		return SignInUser.webView(dialog);
	}

	/** LoginActivity's result, passed on as AtlanStory.onActivityResult does. */
	private WmError passResult() {
		// The activity's result code and intent are read only once it is finishing, when the
		// dialog has set them.
		Await.until("LoginActivity finished", loginActivity::isFinishing);
		WmCore.onActivityResult(WmOAuth.REQUEST_CODE, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
		return awaitResult();
	}

	private WmAuthData throughLoginActivity(String provider) {
		WebView webView = inLoginActivity(provider, WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT);
		// Index 0 follows the first account's return link on the page.
		PlayerActions.follow(webView, SignInUser.link(webView, "return", 0));
		assertTrue(passResult().toString(), result.isSuccess());
		// The provider's auth data alone does not log in; WmCore.login with that data must also
		// succeed.
		assertTrue(WmCoreTest.login(authData).isSuccess());
		return authData;
	}

	private WmError follow(String provider, String linkClass) {
		// Replacing the empty match at "^" with "" leaves the link unchanged.
		return follow(provider, linkClass, "^", "");
	}

	/** Starts the provider's dialog directly and follows the page's link of that class, altered by the user. */
	private WmError follow(String provider, String linkClass, String regex, String replacement) {
		// Emptied here because the tests call follow several times in one loop and each call must
		// wait for its own result.
		result = null;
		WebView webView = SignInUser.webView(SignInUser.begin(game, provider, null, callback));
		// replaceFirst changes only the first match; for example, "code=ab12" becomes "code=0123"
		// under the pattern used in refusedCodeOrTokenIsAuthFailure.
		PlayerActions.follow(webView, SignInUser.link(webView, linkClass, 0).replaceFirst(regex, replacement));
		return awaitResult();
	}

	@Test
	public void wemeDialogWithSignupCookies() {
		// The device account added here must reach the dialog as a cookie for PlatformServer.BASE.
		shadowOf(AccountManager.get(game)).addAccount(new Account("aria@example.com", "com.google"));
		// A null orientation leaves the dialog's orientation to the SDK.
		WmOAuth.loginWeme(game, null, "atlan-weme-client", "atlan-weme-secret", callback);
		WebView webView = SignInUser.webView("WemeLoginDialog");
		assertTrue(CookieManager.getInstance().getCookie(PlatformServer.BASE).contains("emailList1=aria@example.com"));
		PlayerActions.follow(webView, SignInUser.link(webView, "return", 0));
		assertTrue(awaitResult().isSuccess());
		assertTrue(WmCoreTest.login(authData).isSuccess());
		assertEquals("10000001", authData.getAuthData("wemeMemberNo"));
	}

	@Test
	public void wemeInLoginActivity() {
		assertEquals("10000001", throughLoginActivity("weme").getAuthData("wemeMemberNo"));
	}

	@Test
	public void facebookInLoginActivity() {
		assertEquals("100000000000101", throughLoginActivity("facebook").getAuthData("fbUserId"));
	}

	@Test
	public void twitterInLoginActivity() {
		assertEquals("3000000001", throughLoginActivity("twitter").getAuthData("twitterUserId"));
	}

	@Test
	public void googleInLoginActivity() {
		assertEquals("400000000000000000001", throughLoginActivity("google").getAuthData("googleUserId"));
	}

	@Test
	public void naverInLoginActivity() {
		assertEquals("naverEncId0001", throughLoginActivity("naver").getAuthData("naverUserId"));
	}

	@Test
	public void yahooJpInLoginActivity() {
		assertEquals("YJ0000000001", throughLoginActivity("yahoojp").getAuthData("yahoojpUserId"));
	}

	@Test
	public void closingTheDialogInLoginActivityIsUserCancel() {
		inLoginActivity("weme", WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_LANDSCAPE);
		// The close button is found by its tag in the dialog's decor view; closing it counts as
		// the user cancelling.
		SignInUser.dialog().getWindow().getDecorView().findViewWithTag("wemesdk_dialog_topbar_close_button").performClick();
		assertEquals(WmErrorCode.WM_ERR_USER_CANCELED, passResult().getCode());
		assertNull(authData);
	}

	@Test
	public void providerDenialIsUserCancel() {
		// Each provider's deny link must end in a user cancel and close its dialog.
		for (String provider : new String[] { "facebook", "twitter", "google", "yahoojp" }) {
			assertEquals(provider, WmErrorCode.WM_ERR_USER_CANCELED, follow(provider, "deny").getCode());
			assertFalse(SignInUser.dialog().isShowing());
		}
	}

	@Test
	public void refusedCodeOrTokenIsAuthFailure() {
		for (String provider : new String[] { "facebook", "twitter", "google", "naver", "yahoojp" }) {
			// Whichever of code, access_token or oauth_verifier the return link carries with a hex
			// value is replaced by 0123, which the server refuses.
			WmError refused = follow(provider, "return", "(code|access_token|oauth_verifier)=[0-9a-f]+", "$1=0123");
			assertEquals(provider, WmErrorCode.WM_ERR_AUTH_FAILURE, refused.getCode());
			// The failed sign-in must hand the callback no auth data.
			assertNull(authData);
		}
	}

	@Test
	public void aSecondSignInEndsThePendingOneAndGetsItsOwnResult() {
		inLoginActivity("naver", WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT);
		// Opening the weme sign-in while the naver one is pending ends the naver one, whose
		// callback gets code -1.
		WebView webView = inLoginActivity("weme", WmOAuthDisplayOrientation.WM_OAUTH_DISPLAY_ORIENTATION_PORTRAIT);
		assertEquals(-1, awaitResult().getCode());
		// Emptied so that the wait after the link is followed sees the weme result and not the
		// ended one.
		result = null;
		PlayerActions.follow(webView, SignInUser.link(webView, "return", 0));
		assertTrue(passResult().isSuccess());
	}

	@Test
	public void wemeRejectsAnotherStateAndMapsTheServersError() {
		// A forged state in the return link is rejected as an invalid server response; the deny
		// link gives code 1 with the server's error text as description.
		assertEquals(WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE, follow("weme", "return", "state=\\w+", "state=forged").getCode());
		WmError denied = follow("weme", "deny");
		assertEquals(1, denied.getCode());
		assertEquals("access_denied", denied.getDescription());
	}

	@Test
	public void naverRejectsAnotherState() {
		// A forged state in the naver link is reported as an auth failure instead, with no auth
		// data.
		assertEquals(WmErrorCode.WM_ERR_AUTH_FAILURE, follow("naver", "return", "state=\\w+", "state=forged").getCode());
		assertNull(authData);
	}

	@Test
	public void yahooJpAuthDataCarriesTheNonceItSent() {
		WebView webView = SignInUser.webView(SignInUser.begin(game, "yahoojp", null, callback));
		// Spaces in the loaded URL are encoded as %20 so that Uri.parse can read the nonce from
		// the query.
		String sent = Uri.parse(shadowOf(webView).getLastLoadedUrl().replace(" ", "%20")).getQueryParameter("nonce");
		PlayerActions.follow(webView, SignInUser.link(webView, "return", 0));
		assertTrue(awaitResult().isSuccess());
		assertEquals(sent, authData.getAuthData("yahoojpNonce"));
	}

	@Test
	public void yahooJpReadsTheCodeFromTheFragment() {
		// Replacing the first "?" with "#" moves the return link's parameters into the fragment,
		// and the sign-in must still succeed.
		assertTrue(follow("yahoojp", "return", "\\?", "#").isSuccess());
	}
}
