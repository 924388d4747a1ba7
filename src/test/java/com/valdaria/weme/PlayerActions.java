package com.valdaria.weme;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.ShadowAtlanStory;
import com.lx.HeroesOfAtlan.facebook.FacebookManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper for the player's part: a device login as the game asks for it, and the browser
 * Robolectric's WebView lacks (fetches what a WebView loaded from the stand-in server and hands a
 * page's links to the WebView's client).
 */
public final class PlayerActions {
	/**
	 * Matches only <a class="..." href="..."> with class first and double quotes; links written
	 * any other way are not found.
	 */
	private static final Pattern LINK = Pattern.compile("<a class=\"([^\"]*)\" href=\"([^\"]*)\"");

	private PlayerActions() {
	}

	/** Signs this device in through the game shell's device login and waits for the result. */
	public static void loginDevice() {
		// Cleared so the wait below needs this login's result and not an earlier one.
		ShadowAtlanStory.received.clear();
		FacebookManager.deviceLogin();
		Await.until("the device login", () -> ShadowAtlanStory.last("nativeRecvLoginDeviceResult") != null);
		// An empty result marks a failed login.
		if (ShadowAtlanStory.last("nativeRecvLoginDeviceResult").isEmpty()) {
			throw new AssertionError("device login failed");
		}
	}

	/** Logs the player out through the SDK and waits for its answer. */
	public static WmError logout() {
		WmError[] result = new WmError[1];
		WmCore.getInstance().logout(r -> result[0] = r);
		Await.until("the logout", () -> result[0] != null);
		return result[0];
	}

	/** The URL the WebView was last asked to load, once it has one. */
	static String loadedUrl(WebView webView) {
		// Robolectric's WebView loads nothing, so the URL it was asked for is read from its
		// shadow.
		Await.until("a page load", () -> shadowOf(webView).getLastLoadedUrl() != null);
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The page at that address, which must answer 200 without a redirect. */
	private static String page(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A redirect fails the check instead of being followed to another page.
		connection.setInstanceFollowRedirects(false);
		if (connection.getResponseCode() != 200) {
			throw new AssertionError(url + " answered " + connection.getResponseCode());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	/** The first group of the pattern in the page at that address. */
	static String find(String url, String regex) throws IOException {
		Matcher matcher = Pattern.compile(regex).matcher(page(url));
		if (!matcher.find()) {
			throw new AssertionError(regex + " is not on " + url);
		}
		// The regex needs a group, and only its first match is used.
		return matcher.group(1);
	}

	/** The hrefs of the page's links with that class, unescaped. */
	public static List<String> links(String url, String cssClass) throws IOException {
		List<String> hrefs = new ArrayList<String>();
		Matcher matcher = LINK.matcher(page(url));
		while (matcher.find()) {
			if (matcher.group(1).equals(cssClass)) {
				// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
				hrefs.add(matcher.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
			}
		}
		return hrefs;
	}

	/** Follows a link as the page would: through the WebView's client. */
	public static boolean follow(WebView webView, String url) {
		// The client decides as it would on a tap, so the WebView must have one set.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}
}
