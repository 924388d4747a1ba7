/*
 * Starts the game before each test, then drives WmDeviceAuth.requestDeviceChange. The callback's
 * WmError and WmAuthData are stored in fields, and the dialog's WebView is driven by following its
 * page's links through the WebView client. Success yields the other device's account, which then
 * logs in, while the page's deny link and the dialog's close button give different errors, and
 * without a device login the request is refused.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.WmError.WmErrorCode;

import standin.PlatformServer;

/** A device login (the game shell's, PlayerActions.loginDevice) changed to another device's account through DeviceChangeDialog and its weme://returnurl result. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {
	private Activity game;
	private WmError result;
	private WmAuthData authData;

	@Before
	public void start() {
		game = Host.startGame().get();
	}

	private WebView requestDeviceChange() {
		// Cleared so that awaitResult waits for this request's answer and not for the previous
		// request's in the same test.
		result = null;
		WmDeviceAuth.requestDeviceChange(game, (r, data) -> {
			result = r;
			authData = data;
		});
		return SignInUser.webView("DeviceChangeDialog");
	}

	private WmError awaitResult() {
		Await.until("the device change result", () -> result != null);
		return result;
	}

	@Test
	public void deviceChangeTakesAnotherDevicesAccountOver() throws Exception {
		PlayerActions.loginDevice();
		String ownSeq = WmCore.getInstance().getAuthData().getAuthData("deviceSeq");
		String otherPage = PlatformServer.BASE + "/device/change?game_id=atlan&device_id=other-device&returnurl=weme://returnurl";
		// The other device's account number and its pairing code are read from the page
		// PlatformServer serves for device other-device; the code is later appended to the
		// dialog's own URL.
		String otherSeq = PlayerActions.find(otherPage, "This device's account: (\\d+)");
		String code = PlayerActions.find(otherPage, "enter this code there: (\\w+)");

		WebView webView = requestDeviceChange();
		// Follows the first return link of the dialog's page with the code added, as the user
		// would after entering it there; that link ends the request with its result.
		PlayerActions.follow(webView, PlayerActions.links(PlayerActions.loadedUrl(webView) + "&code=" + code, "return").get(0));
		assertTrue(awaitResult().toString(), result.isSuccess());
		assertEquals(otherSeq, authData.getAuthData("deviceSeq"));
		assertNotEquals(ownSeq, otherSeq);
		assertTrue(WmCoreTest.login(authData).isSuccess());
		assertTrue(WmDeviceAuth.isDeviceLogin());
	}

	@Test
	public void cancelOnThePageIsAFailureAndTheCloseButtonAUserCancel() {
		PlayerActions.loginDevice();
		WebView webView = requestDeviceChange();
		PlayerActions.follow(webView, SignInUser.link(webView, "deny", 0));
		assertEquals(WmErrorCode.WM_ERR_AUTH_FAILURE, awaitResult().getCode());
		assertNull(authData);

		requestDeviceChange();
		// The close button is found by its view tag in the dialog's window; tapping it must answer
		// WM_ERR_USER_CANCELED and also close the dialog.
		SignInUser.dialog().getWindow().getDecorView().findViewWithTag("wemesdk_dialog_topbar_close_button").performClick();
		assertEquals(WmErrorCode.WM_ERR_USER_CANCELED, awaitResult().getCode());
		assertFalse(SignInUser.dialog().isShowing());
	}

	@Test
	public void deviceChangeNeedsADeviceLogin() {
		assertFalse(WmDeviceAuth.isDeviceLogin());
		WmDeviceAuth.requestDeviceChange(game, (r, data) -> result = r);
		assertEquals(WmErrorCode.WM_ERR_NOT_SUPPORTED, awaitResult().getCode());
	}
}
