package com.valdaria.weme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.shadows.ShadowDialog;

import com.lx.HeroesOfAtlan.Await;
import com.valdaria.weme.WmOAuth.WmOAuthDisplayOrientation;

import standin.PlatformServer;

/**
 * Test helper playing the user of the sign-in dialogs (the browser's part is PlayerActions'): it asks
 * WmOAuth for a provider's sign-in with the stand-in server's client, finds the dialog's WebView and
 * takes an account of its page.
 */
public final class SignInUser {
	/**
	 * Redirect URI given to the providers that take one: facebook, twitter and naver.
	 */
	static final String CALLBACK = PlatformServer.BASE + "/oauth/callback";

	private SignInUser() {
	}

	/** Asks WmOAuth for the provider's sign-in with the stand-in's client; returns the dialog's class name. */
	static String begin(Activity game, String provider, WmOAuthDisplayOrientation orientation, WmOAuth.WmOAuthLoginCallback callback) {
		// Any name other than the five listed starts the yahoojp sign-in.
		switch (provider) {
		case "weme":
			WmOAuth.loginWeme(game, orientation, "atlan-weme-client", "atlan-weme-secret", callback);
			return "WemeLoginDialog";
		case "facebook":
			WmOAuth.loginFacebook(game, orientation, PlatformServer.clientId("facebook"), CALLBACK, Arrays.asList("user_friends"), callback);
			return "FacebookLoginDialog";
		case "twitter":
			WmOAuth.loginTwitter(game, orientation, "atlanTwitterConsumerKey", "atlanTwitterConsumerSecret", CALLBACK, callback);
			return "TwitterLoginDialog";
		case "google":
			WmOAuth.loginGoogle(game, orientation, "atlan-google-client.apps.example", "atlan-google-secret", Arrays.asList("openid"), callback);
			return "GooglePlusLoginDialog";
		case "naver":
			WmOAuth.loginNaver(game, orientation, "atlanNaverClientId", "atlanNaverSecret", CALLBACK, callback);
			return "NaverLoginDialog";
		default:
			WmOAuth.loginYahooJp(game, orientation, "atlan-yahoojp-client", Arrays.asList("profile"), callback);
			return "YahooJapanLoginDialog";
		}
	}

	/** Takes the provider's dialog through with the account at that place on its page (the server's data order); returns the auth data. */
	static WmAuthData authData(Activity game, String provider, int account) {
		// An array holds the result because the lambda can only capture effectively final locals;
		// a set result[0] marks the sign-in as done.
		Object[] result = new Object[2];
		String dialog = begin(game, provider, null, (r, data) -> {
			result[0] = r;
			result[1] = data;
		});
		WebView webView = webView(dialog);
		// The index picks the account in the server's data order; index 0 is the first "return"
		// link on the page.
		PlayerActions.follow(webView, link(webView, "return", account));
		Await.until(provider + " sign-in", () -> result[0] != null);
		assertTrue(result[0].toString(), ((WmError) result[0]).isSuccess());
		return (WmAuthData) result[1];
	}

	/** Signs in with that account through the provider's dialog, then WmCore.login; returns the auth data. */
	public static WmAuthData signIn(Activity game, String provider, int account) {
		WmAuthData authData = authData(game, provider, account);
		assertTrue(WmCoreTest.login(authData).isSuccess());
		return authData;
	}

	/** The WebView of the latest dialog, once it is a showing dialog of that class that has loaded a page. */
	static WebView webView(String dialogClass) {
		// Waits for class, showing and loaded page together, so that a previous dialog that is
		// still the latest is never taken.
		Await.until(dialogClass + " page", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && dialog.getClass().getSimpleName().equals(dialogClass)
					&& shadowOf(view(dialog)).getLastLoadedUrl() != null;
		});
		return view(ShadowDialog.getLatestDialog());
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static WebView view(Dialog dialog) {
		return (WebView) dialog.getWindow().getDecorView().findViewWithTag("wemesdk_dialog_webview");
	}

	/** The link of that class at that place on the page the WebView loaded ("return": an account, "deny": cancel). */
	static String link(WebView webView, String cssClass, int index) {
		try {
			// Spaces in the loaded URL are encoded so that the page can be fetched.
			return PlayerActions.links(PlayerActions.loadedUrl(webView).replace(" ", "%20"), cssClass).get(index);
		} catch (IOException e) {
			// Turned into an AssertionError so a failed fetch fails the test without a throws
			// clause on every caller.
			throw new AssertionError(e);
		}
	}
}
