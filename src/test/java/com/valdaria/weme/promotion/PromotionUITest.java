/*
 * Shows each promotion UI from WmPromotionUI on an activity started by Host and checks the result
 * through Robolectric. It inspects popup dialogs found with ShadowDialog, banner and ending-popup
 * views added to the activity's content, started intents and WebView loads. Views are located by
 * their tag strings. Each show call reports through a callback into shown, which awaitShown waits
 * for. Before each test the player is logged in and the SDK's promotion caches are expired; after
 * it, open popups are hidden and the main looper is drained.
 */
package com.valdaria.weme.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.PlayerActions;
import com.valdaria.weme.SignInUser;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionDisplayOrientation;
import com.valdaria.weme.promotion.ui.StationListDialog;
import com.valdaria.weme.promotion.ui.WmPromotionUI;
import com.valdaria.weme.promotion.ui.WmPromotionUI.WmPromotionPopupExposeStyle;

import standin.PlatformServer;

/** The promotion UI over the stand-in server's atlan promotions (popups 101, 107; banners 102, 108; station 103). */
@RunWith(RobolectricTestRunner.class)
public class PromotionUITest {

	private static final WmPromotionDisplayOrientation PORTRAIT = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT;
	private static final WmPromotionDisplayOrientation LANDSCAPE = WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE;

	/**
	 * The controller is kept beside the activity so that a test can drive the activity's lifecycle
	 * through pause, stop and destroy.
	 */
	private ActivityController<? extends Activity> game;
	private Activity activity;
	private WmError shown;
	/**
	 * The ending-popup button callbacks append their names here in click order.
	 */
	private final List<String> clicks = new ArrayList<String>();

	@Before
	public void start() {
		game = Host.startGame();
		activity = game.get();
		PlayerActions.loginDevice();
		WmPromotion.expirePromotion(); // the SDK's caches outlive a test
		WmPromotionEndingPopup.expireEndingPopupPromotion();
	}

	@After
	public void closeDialogs() {
		WmPromotionUI.hidePopupPromotion(activity); // the SDK keeps its open popups in a static list
		// Runs the tasks waiting on the main looper before the next test starts.
		ShadowLooper.idleMainLooper();
	}

	private void awaitShown() {
		Await.until("the promotion shown", () -> shown != null);
		// Using shown.toString as the message puts the error into the failure report.
		assertTrue(shown.toString(), shown.isSuccess());
	}

	private static View tagged(View root, String tag) {
		return root.findViewWithTag(tag);
	}

	private static Bitmap bitmap(View imageView) {
		// The view must be an ImageView holding a BitmapDrawable, or one of the casts throws.
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
	}

	private static Intent nextStarted() {
		// Robolectric's getNextStartedActivity removes the intent it returns. Each call therefore
		// sees the next start, and null means nothing has started since the previous call.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static WmPromotion promotion() {
		WmPromotion[] promotion = new WmPromotion[1];
		// The wait ends only on a non-null promotion and ignores the error, so this helper suits
		// tests whose fetch succeeds.
		WmPromotion.getPromotion((r, p) -> promotion[0] = p);
		Await.until("the promotion", () -> promotion[0] != null);
		return promotion[0];
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Sends a down and an up event 2 pixels apart with the same timestamp straight to the
		// view, which acts as a tap on it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 12, 10, 0));
	}

	private View showPopups(WmPromotionDisplayOrientation orientation) {
		shown = null;
		// The single-popup style puts every popup into one dialog as pages of a flipper.
		WmPromotionUI.showPopupPromotion(activity, orientation, WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP, r -> shown = r);
		awaitShown();
		Await.until("the popup dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The decor view returned here lets tagged search the whole dialog layout.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void popupPagesArrowsAndClicks() {
		View popup = showPopups(PORTRAIT);
		ViewGroup flipper = (ViewGroup) tagged(popup, "weme_promotion_ui_popup_image_viewflipper");
		// There are two pages, one for each popup expose of this game.
		assertEquals(2, flipper.getChildCount());
		assertEquals(180, bitmap(flipper.getChildAt(0)).getWidth()); // the portrait image
		View left = tagged(popup, "weme_promotion_ui_popup_left_button");
		View right = tagged(popup, "weme_promotion_ui_popup_right_button");
		View more = tagged(popup, "weme_promotion_ui_popup_more_button");
		assertEquals("1", ((TextView) tagged(popup, "weme_promotion_ui_popup_current_page_textview")).getText().toString());
		assertEquals("/2", ((TextView) tagged(popup, "weme_promotion_ui_popup_total_page_textview")).getText().toString());
		// On the first page only the right arrow shows, and on the last page only the left one
		// does.
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		assertEquals(View.GONE, more.getVisibility()); // 101 is a gomarket promotion

		tap(flipper); // gomarket, Skyforge Saga not installed: its market page
		assertEquals("market://details?id=com.example.skyforge", nextStarted().getDataString());

		right.performClick();
		assertEquals("2", ((TextView) tagged(popup, "weme_promotion_ui_popup_current_page_textview")).getText().toString());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		assertEquals(View.VISIBLE, more.getVisibility()); // 107 is a browser promotion
		more.performClick();
		assertEquals(PlatformServer.BASE + "/promotion/107", nextStarted().getDataString());
		left.performClick();
		assertEquals("1", ((TextView) tagged(popup, "weme_promotion_ui_popup_current_page_textview")).getText().toString());

		tagged(popup, "weme_promotion_ui_popup_close_button").performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(qualifiers = "land")
	public void multiplePopupsInLandscapeAndHide() {
		shown = null;
		// The multiple-popup style gives each popup its own dialog, so two dialogs show, each with
		// one image and no page counter.
		WmPromotionUI.showPopupPromotion(activity, LANDSCAPE, WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_MULTIPLE_POPUP, r -> shown = r);
		awaitShown();
		Await.until("two popup dialogs", () -> ShadowDialog.getShownDialogs().size() == 2);
		Dialog top = ShadowDialog.getLatestDialog();
		View popup = top.getWindow().getDecorView();
		ViewGroup flipper = (ViewGroup) tagged(popup, "weme_promotion_ui_popup_image_viewflipper");
		assertEquals(1, flipper.getChildCount());
		assertEquals(320, bitmap(flipper.getChildAt(0)).getWidth()); // the landscape image
		ViewGroup.LayoutParams frame = ((View) flipper.getParent().getParent()).getLayoutParams();
		assertTrue(frame.width > frame.height); // in the landscape layout
		assertEquals(View.GONE, tagged(popup, "weme_promotion_ui_popup_page_container").getVisibility());
		// The hide must dismiss every popup dialog opened for the activity, which the loop then
		// checks.
		WmPromotionUI.hidePopupPromotion(activity);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void notTodayIsKeptPerPlayer() {
		// the device's clock shows today (DateUtils reads Robolectric's clock, the SDK the real one)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		View popup = showPopups(PORTRAIT);
		((CheckBox) tagged(popup, "weme_promotion_ui_popup_today_checkbox")).setChecked(true);
		// Closing with the checkbox ticked stores a refusal for today, so the next show for the
		// same player reports WM_ERR_NOT_VALID_PROMOTION instead of showing anything.
		tagged(popup, "weme_promotion_ui_popup_close_button").performClick();

		shown = null;
		WmPromotionUI.showPopupPromotion(activity, PORTRAIT, WmPromotionPopupExposeStyle.WM_PROMOTION_POPUP_EXPOSE_STYLE_SINGLE_POPUP, r -> shown = r);
		Await.until("the refusal", () -> shown != null);
		assertEquals(WmErrorCode.WM_ERR_NOT_VALID_PROMOTION, shown.getCode());

		SignInUser.signIn(activity, "weme", 1); // another player of this device still sees them
		// The promotion is expired so that it is fetched again for the newly signed-in player,
		// whose refusals are kept apart.
		WmPromotion.expirePromotion();
		// A fresh single-popup dialog for the second player shows both pages again.
		assertEquals(2, ((ViewGroup) tagged(showPopups(PORTRAIT), "weme_promotion_ui_popup_image_viewflipper")).getChildCount());
	}

	@Test
	public void bottomBannerOpensItsPageInTheWebViewDialog() throws IOException {
		// The banner list comes in the order 102 then 108, so this subList picks the bottom banner
		// alone.
		List<WmPromotionExpose> banners = promotion().getBannerExposeList().subList(0, 1); // 102: bottom, webview
		shown = null;
		WmPromotionUI.showBannerPromotion(activity, banners, PORTRAIT, r -> shown = r);
		awaitShown();
		View banner = tagged(activity.findViewById(android.R.id.content), "banner_view_conatiner");
		// For this bottom banner the top edge line shows and the bottom line is hidden; the
		// landscape top banner below shows the reverse.
		assertEquals(View.VISIBLE, tagged(banner, "com.valdaria.weme.promotion.ui.banner.topline").getVisibility());
		assertEquals(View.GONE, tagged(banner, "com.valdaria.weme.promotion.ui.banner.bottomline").getVisibility());
		View image = tagged(banner, "com.valdaria.weme.promotion.ui.banner.image");
		assertEquals(50, bitmap(image).getHeight());

		image.performClick();
		// Clicking the image removes the banner and opens a webview dialog on the promotion's
		// page.
		assertNull(banner.getParent());
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = (WebView) tagged(dialog.getWindow().getDecorView(), "weme_platform_view_dialog_webview");
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals(PlatformServer.BASE + "/promotion/102", url);
		// the browser's part: the page's "Get the game" link goes to the dialog's client
		PlayerActions.follow(webView, PlayerActions.links(url, "market").get(0));
		Intent[] market = new Intent[1];
		// The intent is taken inside the wait because nextStarted removes it from the queue. The
		// wait ends only once the dialog has closed and an intent is present.
		Await.until("the dialog closed for the market", () -> !dialog.isShowing() && (market[0] = nextStarted()) != null);
		assertEquals("market://details?id=com.example.tidebound", market[0].getDataString());
	}

	@Test
	@Config(qualifiers = "land")
	public void topBannerInLandscapeDoesNothingOnClick() {
		List<WmPromotionExpose> banners = promotion().getBannerExposeList().subList(1, 2); // 108: top, none
		shown = null;
		WmPromotionUI.showBannerPromotion(activity, banners, LANDSCAPE, r -> shown = r);
		awaitShown();
		View banner = tagged(activity.findViewById(android.R.id.content), "banner_view_conatiner");
		assertEquals(View.GONE, tagged(banner, "com.valdaria.weme.promotion.ui.banner.topline").getVisibility());
		assertEquals(View.VISIBLE, tagged(banner, "com.valdaria.weme.promotion.ui.banner.bottomline").getVisibility());
		View image = tagged(banner, "com.valdaria.weme.promotion.ui.banner.image");
		// In landscape the banner shows the 480-wide image.
		assertEquals(480, bitmap(image).getWidth());
		image.performClick();
		assertNull(banner.getParent());
		// With no run type, the click only removes the banner: nothing is started and no dialog
		// opens.
		assertNull(nextStarted());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void bannerFromThePromotionAndHide() {
		shown = null;
		// This overload takes no list and shows a banner from the current promotion.
		WmPromotionUI.showBannerPromotion(activity, PORTRAIT, r -> shown = r);
		awaitShown();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertNotNull(tagged(content, "banner_view_conatiner"));
		WmPromotionUI.hideBannerPromotion(activity);
		assertNull(tagged(content, "banner_view_conatiner"));
	}

	@Test
	public void stationListShowsItsGamesAndTheGiftOpensTheMarket() {
		shown = null;
		WmPromotionUI.showStationPromotion(activity, r -> shown = r);
		awaitShown();
		View station = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView list = (ListView) tagged(station, "weme_promotion_ui_station_list");
		// Row 0 is the header, so the adapter's count is one more than the number of station
		// exposes.
		assertEquals(2, list.getAdapter().getCount()); // the header and 103
		assertEquals(View.GONE, tagged(station, "weme_promotion_ui_station_empty_text").getVisibility());
		// getView builds the row for 103 straight from the adapter, without the list having to lay
		// it out.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Skyforge Saga", ((TextView) tagged(row, "weme_promotion_ui_station_game_name")).getText().toString());
		assertEquals("300 gems", ((TextView) tagged(row, "weme_promotion_ui_station_reward_message")).getText().toString());
		ImageView icon = (ImageView) tagged(row, "weme_promotion_ui_station_icon");
		// The icon is set after the row is built, so the wait polls until a 64-wide bitmap
		// appears.
		Await.until("the icon", () -> icon.getDrawable() instanceof BitmapDrawable && bitmap(icon).getWidth() == 64);
		tagged(row, "weme_promotion_ui_station_gift_button").performClick();
		assertEquals("market://details?id=com.example.skyforge", nextStarted().getDataString());
	}

	@Test
	public void stationListKeepsItsGamesWhenTheResumeFetchFails() {
		shown = null;
		WmPromotionUI.showStationPromotion(activity, r -> shown = r);
		awaitShown();
		StationListDialog station = (StationListDialog) ShadowDialog.getLatestDialog();
		List<Object> outcome = new CopyOnWriteArrayList<Object>();
		// Collects either a NullPointerException logged from a callback or the dialog's
		// refresh-failure line, in the order they arrive.
		WmLog.WmLoggingEventListener listener = (level, tag, msg, tr) -> {
			// the UI thread's runner logs what a callback throws
			if (tr instanceof NullPointerException || (tag.equals("StationListDialog") && msg.equals("Failed to refresh promotion"))) {
				outcome.add(tr != null ? tr : msg);
			}
		};
		WmLog.addLoggingEventListener(listener);
		PlayerActions.logout(); // the fetch on resume now fails
		// onResume is called by hand here to trigger the fetch the dialog makes on resume.
		station.onResume();
		Await.until("the fetch on resume", () -> !outcome.isEmpty());
		WmLog.removeLoggingEventListener(listener);
		// The first outcome must be the failure log and not an exception, and the list must still
		// hold its header and row.
		assertEquals("Failed to refresh promotion", outcome.get(0));
		ListView list = (ListView) tagged(station.getWindow().getDecorView(), "weme_promotion_ui_station_list");
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void popupIsDismissedWithItsActivity() throws ReflectiveOperationException {
		// the SDK registers its lifecycle callbacks once a process, here on an earlier test's application
		Field registered = WmPromotionUI.class.getDeclaredField("isActivityLifecycleCallbacksRegistered");
		registered.setAccessible(true);
		// The field is static, so null stands for the object. With the flag cleared, the next show
		// registers its callbacks on this test's application.
		registered.set(null, false);
		showPopups(PORTRAIT);
		Dialog popup = ShadowDialog.getLatestDialog();
		// Destroying the activity must dismiss its popup through those lifecycle callbacks.
		game.pause().stop().destroy();
		assertFalse(popup.isShowing());
	}

	/**
	 * Stores onShow's error into shown and records each button press as a word in clicks, so that
	 * tests can check both the result and the click order.
	 */
	private final WmPromotionUI.WmEndingPopupPromotionUICallback endingCallback = new WmPromotionUI.WmEndingPopupPromotionUICallback() {
		public void onShow(WmError error) {
			shown = error;
		}

		public void onClickBanner() {
			clicks.add("banner");
		}

		public void onClickOtherGames() {
			clicks.add("othergames");
		}

		public void onClickExit() {
			clicks.add("exit");
		}

		public void onClickClose() {
			clicks.add("close");
		}
	};

	private View showEndingPopup(WmPromotionDisplayOrientation orientation) {
		shown = null;
		WmPromotionUI.showEndingPopupPromotion(activity, orientation, endingCallback);
		awaitShown();
		// The ending popup is a view added to the activity's content rather than a dialog, so it
		// is found under android.R.id.content.
		return tagged(activity.findViewById(android.R.id.content), "weme_promotion_ui_ending_popup_container");
	}

	@Test
	public void endingPopupButtons() {
		View ending = showEndingPopup(PORTRAIT);
		assertEquals(320, bitmap(tagged(ending, "weme_promotion_ui_ending_popup_banner_imageview")).getHeight());
		shown = null;
		WmPromotionUI.showEndingPopupPromotion(activity, PORTRAIT, endingCallback);
		Await.until("the second show", () -> shown != null);
		assertEquals(WmErrorCode.WM_ERR_INVALID_PROMOTION, shown.getCode()); // one at a time

		tagged(ending, "weme_promotion_ui_ending_popup_banner_imageview").performClick();
		assertEquals("market://details?id=com.example.skyforge", nextStarted().getDataString());
		tagged(ending, "weme_promotion_ui_ending_popup_othergames_button").performClick();
		// The other-games button opens a webview dialog whose loaded url ends in the other-games
		// path.
		WebView webView = (WebView) tagged(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "weme_platform_view_dialog_webview");
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/othergames/games/10001?"));
		ShadowDialog.getLatestDialog().dismiss();
		tagged(ending, "weme_promotion_ui_ending_popup_close_button").performClick();
		assertNull(ending.getParent());
		// Exit was never pressed, and each of the three clicks reached its callback in order.
		assertEquals(List.of("banner", "othergames", "close"), clicks);
	}

	@Test
	@Config(qualifiers = "land")
	public void endingPopupInLandscapeHidesAndExits() {
		View ending = showEndingPopup(LANDSCAPE);
		// In landscape the 320 pixels are the width rather than the height.
		assertEquals(320, bitmap(tagged(ending, "weme_promotion_ui_ending_popup_banner_imageview")).getWidth());
		WmPromotionUI.hideEndingPopupPromotion(activity);
		assertNull(ending.getParent());

		ending = showEndingPopup(LANDSCAPE);
		// The exit button reports to the callback and finishes the activity.
		tagged(ending, "weme_promotion_ui_ending_popup_exit_button").performClick();
		assertEquals(List.of("exit"), clicks);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gomarketLaunchesAnInstalledGame() {
		Host.installApp("skyforgesaga");
		tagged(showEndingPopup(PORTRAIT), "weme_promotion_ui_ending_popup_banner_imageview").performClick();
		// With the target game installed, the banner opens it through its own URI scheme instead
		// of the market page.
		assertEquals("skyforgesaga://", nextStarted().getDataString());
	}
}
