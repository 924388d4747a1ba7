/*
 * Each test starts the game and logs the device in, then opens one of WmPlatformView's views and
 * checks the URL its dialog's WebView loads. That URL is built from the player key, game id 10001,
 * device seq and device id. Links on the page, fetched from PlatformServer, are followed through
 * the WebView client. A return link answers the callback and closes the dialog; the agreement
 * page's return link stores push choices that the next login sends to the server; the invite
 * page's copy link fills the clipboard.
 */
package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.service.PushService;
import com.valdaria.weme.util.LocaleUtil;

import standin.PlatformServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlatformViewTest {
		/**
		 * The return address the platform, policy-view and payment pages link back to; following a
		 * link to it answers the view's callback.
		 */
		private static final String PLATFORM_RETURN = "http://www.gamevendor.example/sdkreturn";

	private Activity activity;
	private WmError viewResult;
	/**
	 * Shared by the view tests: viewResult stays null until a view answers, which Await.until
	 * polls for.
	 */
	private final WmPlatformView.WmWebViewCallback callback = new WmPlatformView.WmWebViewCallback() {
		@Override
		public void onResponse(WmError result) {
			viewResult = result;
		}
	};

	@Before
	public void setUp() {
		activity = Host.startGame().get();
		PlayerActions.loginDevice();
	}

	private String playerQuery() {
		WmAuthData auth = WmCore.getInstance().getAuthData();
		// The device login's seq and device id fill the userId and accessToken parameters, so the
		// expected URL can only be built after the login in setUp.
		return "idp=device&playerKey=" + WmCore.getInstance().getPlayerKey() + "&gameId=10001&userId=" + auth.getAuthData("deviceSeq")
				+ "&accessToken=" + auth.getAuthData("deviceId");
	}

	@Test
	public void platformViewOpensThePlayersPageAndItsReturnLinkCloses() throws Exception {
		WmPlatformView.showPlatformView(activity, WmPlatformView.WmPlatformViewType.WM_PLATFORM_VIEW_MAIN,
				Collections.singletonMap("tab", "account"), callback);
		WebView webView = SignInUser.webView("PlatformWebViewDialog");
		String url = PlayerActions.loadedUrl(webView);
		assertEquals(PlatformServer.BASE + "/1.0/platformView?" + playerQuery() + "&viewType=plat&tab=account", url);

		List<String> back = PlayerActions.links(url, "return");
		assertEquals(Collections.singletonList(PLATFORM_RETURN), back);
		assertTrue(PlayerActions.follow(webView, back.get(0)));
		Await.until("the view's result", () -> viewResult != null);
		assertTrue(viewResult.isSuccess());
		// The latest dialog is the platform dialog, which following the return link must have
		// closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void agreementReturnLinkStoresThePushChoicesTheNextLoginSends() throws Exception {
		assertTrue(WmPlatformView.needAgreement());
		assertFalse(WmPlatformView.checkAgreement());
		// agreed[0] records that the callback ran, and agreed[1] records whether both isSuccess
		// and the result were successes; the array lets the anonymous callback write them.
		final boolean[] agreed = new boolean[2];
		WmPlatformView.showAgreementView(activity, new WmPlatformView.WmAgreementCallback() {
			@Override
			public void onResponse(boolean isSuccess, WmError result) {
				agreed[0] = true;
				agreed[1] = isSuccess && result.isSuccess();
			}
		});
		Await.until("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		WebView webView = (WebView) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("wemesdk_agreement_dialog_webview");
		String url = PlayerActions.loadedUrl(webView);
		assertEquals(PlatformServer.BASE + "/policy/agree?returnurl=http://www.sdk-return.example/callback/", url);

		List<String> choices = PlayerActions.links(url, "return");
		// The second return link turns both the at-night and the advertisement choices off (N).
		assertEquals("http://www.sdk-return.example/callback/?atNightYn=N&advertisementYn=N", choices.get(1));
		assertTrue(PlayerActions.follow(webView, choices.get(1)));
		Await.until("the agreement result", () -> agreed[0]);
		assertTrue(agreed[1]);
		assertTrue(WmPlatformView.checkAgreement());
		Context context = WmCore.getInstance().getContext();
		// Each default is the opposite of the expected value, so a preference that was never
		// stored fails the check.
		assertFalse(context.getSharedPreferences("WmPushSetting", 0).getBoolean("AllowPushAtNight", true));
		assertFalse(context.getSharedPreferences("WmPushSetting", 0).getBoolean("AllowPushAdvertisement", true));
		assertTrue(context.getSharedPreferences("WmPushSetting", 0).getBoolean("AllowPush", false));
		// The choices are so far only stored on the device; the server has not yet accepted them.
		assertFalse(PushService.IsSucceedInSettingAllowPushToServer());

		PlayerActions.loginDevice();
		// The next login sends the stored choices: notify Y from AllowPush, with the two N choices
		// for at-night and advertisement.
		Await.until("the choices sent", PushService::IsSucceedInSettingAllowPushToServer);
		JSONObject setting = PlatformServer.pushSetting(WmCore.getInstance().getPlayerKey());
		assertEquals(Arrays.asList("Y", "N", "N"), Arrays.asList(setting.get("notifyYn"), setting.get("atNightYn"), setting.get("advertisementYn")));
	}

	@Test
	public void eventViewAsksForTheEventPage() {
		WmPlatformView.showPlatformView(activity, WmPlatformView.WmPlatformViewType.WM_PLATFORM_VIEW_EVENT, null, callback);
		// With null extras, nothing follows viewType=event in the query.
		assertEquals(PlatformServer.BASE + "/1.0/platformView?" + playerQuery() + "&viewType=event", PlayerActions.loadedUrl(SignInUser.webView("PlatformWebViewDialog")));
	}

	@Test
	public void termsViewLoadsTheGatePolicyViewUrl() throws Exception {
		WmPlatformView.showTermsView(activity, callback);
		WebView webView = SignInUser.webView("PlatformWebViewDialog");
		String url = PlayerActions.loadedUrl(webView);
		assertEquals(PlatformServer.BASE + "/policy/view?returnurl=" + PLATFORM_RETURN, url);
		PlayerActions.follow(webView, PlayerActions.links(url, "return").get(0));
		Await.until("the view's result", () -> viewResult != null);
		assertTrue(viewResult.isSuccess());
	}

	@Test
	public void paymentStatementLoadsTheGamesHistoryOfThePlayer() throws Exception {
		WmPlatformView.showPaymentStatementView(activity, callback);
		String url = PlayerActions.loadedUrl(SignInUser.webView("PlatformWebViewDialog"));
		// The payment history path uses the game id atlan, while the platform view query uses
		// 10001.
		assertEquals(PlatformServer.BASE + "/payment/history/atlan/" + WmCore.getInstance().getPlayerKey() + "?returnurl=" + PLATFORM_RETURN, url);
		assertEquals(PLATFORM_RETURN, PlayerActions.links(url, "return").get(0));
	}

	@Test
	public void inviteViewLoadsTheInvitePageAndItsCopyLinkFillsTheClipboard() throws Exception {
		WmPlatformView.showInviteFriendView(activity, callback);
		WebView webView = SignInUser.webView("PlatformWebViewDialog");
		String url = PlayerActions.loadedUrl(webView);
		assertEquals(PlatformServer.BASE + "/invite/" + LocaleUtil.getLanguageCode() + "/10001/aos?playerKey="
				+ WmCore.getInstance().getPlayerKey(), url);
		assertTrue(PlayerActions.follow(webView, PlayerActions.links(url, "copy").get(0)));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard must hold an install link whose referrer starts with an encoded offer_id=;
		// the copy link answers no callback, so viewResult stays null.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("referrer=offer_id%3D"));
		assertNull(viewResult);
	}

	@Test
	public void webViewLoadsTheGivenUrl() {
		WmPlatformView.showWebView(activity, PlatformServer.BASE + "/promotion/101", callback);
		assertEquals(PlatformServer.BASE + "/promotion/101", PlayerActions.loadedUrl(SignInUser.webView("PlatformWebViewDialog")));
	}

	@Test
	public void webViewWithoutUrlAnswersItsError() {
		// A null URL is answered through the callback with WM_ERR_INVALID_PARAMETER and its
		// description.
		WmPlatformView.showWebView(activity, null, callback);
		Await.until("the view's result", () -> viewResult != null);
		assertEquals(WmError.WmErrorCode.WM_ERR_INVALID_PARAMETER, viewResult.getCode());
		assertEquals("url must not null", viewResult.getDescription());
	}
}
