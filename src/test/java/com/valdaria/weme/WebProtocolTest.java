package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.web.WebViewContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

/** A page in a WebViewContainer navigating to weme:// links, as its script does. */
@RunWith(RobolectricTestRunner.class)
public class WebProtocolTest {
	private Activity activity;
	private WebView webView;

	@Before
	public void setUp() {
		activity = Host.startGame().get();
		// A new container per test, so no earlier test's loaded URL is read as this test's
		// callback.
		webView = new WebViewContainer(activity).getWebView();
	}

	/** Sends the link from the page and returns the script the page is called back with. */
	private String send(String url) {
		// True means the container took the link instead of leaving it to the WebView.
		assertTrue(PlayerActions.follow(webView, url));
		Await.until("the callback", () -> shadowOf(webView).getLastLoadedUrl() != null);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void alertAnswersTheChosenButton() {
		assertTrue(PlayerActions.follow(webView, "weme://Alert?message=Leave%20the%20guild%3F&numOfButtons=2&button1=Stay&button2=Leave&callback=onAlert"));
		// The alert is shown asynchronously, so the test waits for it before reading it.
		Await.until("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The message arrives URL-decoded, with %20 and %3F turned back into a space and a
		// question mark.
		assertEquals("Leave the guild?", shadowOf(alert).getMessage().toString());
		// Clicking the negative button answers with result 0 and button index 1.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Await.until("the callback", () -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals("javascript:onAlert(0,1)", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void toastShowsTheMessage() {
		assertEquals("javascript:cb(0)", send("weme://Toast?message=Saved&callback=cb"));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logWritesTheMessage() {
		// A thread-safe list, because Await reads it while the listener is adding to it.
		final List<String> logged = new CopyOnWriteArrayList<String>();
		WmLog.WmLoggingEventListener listener = new WmLog.WmLoggingEventListener() {
			@Override
			public void onLog(int level, String tag, String msg, Throwable tr) {
				// Entries are stored as "tag: msg", so the page's message shows up under the
				// WebAppLog tag.
				logged.add(tag + ": " + msg);
			}
		};
		WmLog.addLoggingEventListener(listener);
		assertEquals("javascript:cb(0)", send("weme://Log?message=page%20ready&callback=cb"));
		Await.until("the log", () -> logged.contains("WebAppLog: page ready"));
		WmLog.removeLoggingEventListener(listener);
	}

	@Test
	public void copyTextFillsTheClipboard() {
		assertEquals("javascript:cb(0)", send("weme://CopyTextToClipboard?text=GUILD-42&callback=cb"));
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard is filled asynchronously, so the test waits before reading the first item.
		Await.until("the clipboard", () -> clipboard.hasPrimaryClip());
		assertEquals("GUILD-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void checkAppInstalledAnswersEachScheme() {
		Host.installApp("skyforge");
		// Only skyforge is installed, so the two schemes answer true and then false, in the order
		// they were asked.
		assertEquals("javascript:cb(0,[true,false])", send("weme://CheckAppInstalled?numOfApps=2&urlScheme1=skyforge&urlScheme2=tidebound&callback=cb"));
	}

	@Test
	public void openBrowserViewsTheUrl() {
		// The target URL is encoded so that its own characters don't split the weme link's query.
		assertEquals("javascript:cb(0)", send("weme://OpenBrowser?url=" + Uri.encode(PlatformServer.BASE + "/promotion/101") + "&callback=cb"));
		assertEquals(PlatformServer.BASE + "/promotion/101", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void launchAppStartsTheInstalledApp() {
		Host.installApp("skyforge");
		assertEquals("javascript:cb(0)", send("weme://LaunchApp?urlScheme=skyforge&marketUrl=market%3A%2F%2Fdetails%3Fid%3Dcom.example.skyforge&callback=cb"));
		assertEquals("skyforge://", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void launchAppWithoutTheAppOpensItsMarketPage() {
		// tidebound is not installed, so the decoded marketUrl is opened instead.
		assertEquals("javascript:cb(0)", send("weme://LaunchApp?urlScheme=tidebound&marketUrl=market%3A%2F%2Fdetails%3Fid%3Dcom.example.tidebound&callback=cb"));
		assertEquals("market://details?id=com.example.tidebound", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void launchMarketWithoutMarketUrlAnswersInvalidParameter() {
		// The expected script includes the invalid-parameter code in place of 0, and no activity
		// may be started.
		assertEquals("javascript:cb(" + WmError.WmErrorCode.WM_ERR_INVALID_PARAMETER + ")", send("weme://LaunchMarket?callback=cb"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void launchMarketOpensTheMarketPage() {
		assertEquals("javascript:cb(0)", send("weme://LaunchMarket?marketUrl=market%3A%2F%2Fdetails%3Fid%3Dcom.example.skyforge&callback=cb"));
		assertEquals("market://details?id=com.example.skyforge", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void otherLinksAreLeftToTheWebView() {
		assertFalse(PlayerActions.follow(webView, "weme://Unknown?callback=cb"));
		assertFalse(PlayerActions.follow(webView, PlatformServer.BASE + "/promotion/101"));
	}
}
