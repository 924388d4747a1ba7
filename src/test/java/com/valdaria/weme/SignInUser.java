package com.valdaria.weme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowDialog;

import com.lx.HeroesOfAtlan.Await;
import com.valdaria.weme.WmOAuth.WmOAuthDisplayOrientation;

import standin.PlatformServer;

/**
 * Test helper playing the user of the sign-in dialogs (the browser's part is PlayerActions'): it asks
 * WmOAuth for a provider's sign-in with the stand-in server's client, finds the dialog's WebView and
 * takes the first account.
 */
final class SignInUser {
	static final String CALLBACK = "http://127.0.0.1:18480/oauth/callback";

	private SignInUser() {
	}

	/** Asks WmOAuth for the provider's sign-in with the stand-in's client; returns the dialog's class name. */
	static String begin(Activity game, String provider, WmOAuthDisplayOrientation orientation, WmOAuth.WmOAuthLoginCallback callback) {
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

	/** Signs in with the provider's first account through its dialog, then WmCore.login; returns the auth data. */
	static WmAuthData signIn(Activity game, String provider) {
		Object[] result = new Object[2];
		String dialog = begin(game, provider, null, (r, data) -> {
			result[0] = r;
			result[1] = data;
		});
		WebView webView = webView(dialog);
		PlayerActions.follow(webView, link(webView, "return"));
		Await.until(provider + " sign-in", () -> result[0] != null);
		assertTrue(result[0].toString(), ((WmError) result[0]).isSuccess());
		assertTrue(WmCoreTest.login((WmAuthData) result[1]).isSuccess());
		return (WmAuthData) result[1];
	}

	/** The WebView of the latest dialog, once it is a showing dialog of that class that has loaded a page. */
	static WebView webView(String dialogClass) {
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

	/** The first link of that class on the page the WebView loaded ("return": the first account, "deny": cancel). */
	static String link(WebView webView, String cssClass) {
		try {
			return PlayerActions.links(PlayerActions.loadedUrl(webView).replace(" ", "%20"), cssClass).get(0);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The first group of the pattern in the page at that address. */
	static String find(String url, String regex) {
		try (InputStream in = new URL(url).openStream()) {
			Matcher matcher = Pattern.compile(regex).matcher(new String(in.readAllBytes(), "UTF-8"));
			assertTrue(regex, matcher.find());
			return matcher.group(1);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
