/*
 * Tests WmPromotion and its related classes against PlatformServer's data. It covers fetching and
 * caching a promotion, its sorted expose lists and actions, expose and click reports, closing a
 * completed promotion, the ending popup and the image cache. Each test logs a player in or
 * switches game first, then calls refresh, whose callback stores the error and the promotion in
 * fields. Some outcomes show only in WmLog lines, so a listener is added before each test and
 * removed after it. It collects "tag: message" strings that logged searches by prefix.
 */
package com.valdaria.weme.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;
import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.PlayerActions;
import com.valdaria.weme.SignInUser;
import com.valdaria.weme.WmCoreTest;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionDisplayOrientation;
import com.valdaria.weme.promotion.WmPromotionExpose.WmPromotionRunType;

import standin.PlatformServer;

/** Promotion data from the stand-in server (stubs/standin/platform-data.json, promotions 101-109). */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	/**
	 * This is a copy-on-write list because the listener may add lines from another thread while
	 * logged iterates over them.
	 */
	private final List<String> logs = new CopyOnWriteArrayList<String>();
	private final WmLog.WmLoggingEventListener listener = (level, tag, msg, tr) -> logs.add(tag + ": " + msg);
	private Activity activity;
	private WmError result;
	private WmPromotion promotion;

	@Before
	public void start() {
		activity = Host.startGame().get();
		WmLog.addLoggingEventListener(listener);
	}

	@After
	public void stop() {
		WmLog.removeLoggingEventListener(listener);
	}

	private void refresh() {
		result = null;
		// result is cleared first so that the wait ends on this call's answer rather than on one
		// left over from an earlier call.
		WmPromotion.refreshPromotion((r, p) -> { result = r; promotion = p; });
		Await.until("the promotion", () -> result != null);
	}

	/**
	 * The list order is kept, so the assertions check the sort as well as the contents.
	 */
	private static List<Long> ids(List<WmPromotionExpose> list) {
		List<Long> ids = new ArrayList<Long>();
		for (WmPromotionExpose expose : list) {
			ids.add(expose.getPromotionId());
		}
		return ids;
	}

	private boolean logged(String prefix) {
		for (String line : logs) {
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void getPromotionSortsTheExposesAndSendsTheLoginActions() {
		PlayerActions.loginDevice();
		refresh();
		assertTrue(result.isSuccess());
		assertEquals(Arrays.asList(101L, 107L), ids(promotion.getPopupExposeList()));
		assertEquals(Arrays.asList(102L, 108L), ids(promotion.getBannerExposeList()));
		assertEquals(Arrays.asList(103L), ids(promotion.getStationExposeList()));
		WmPromotionExpose banner = promotion.getBannerExposeList().get(0);
		assertEquals(WmPromotionExpose.WmPromotionBannerPosition.WM_PROMOTION_BANNER_POSITION_BOTTOM, banner.getBannerPosition());
		assertEquals(WmPromotionRunType.WM_PROMOTION_RUN_WEBVIEW, banner.getRunType());
		// Landscape orientation selects the image whose name ends in "_h.png" for promotion 102.
		assertEquals(PlatformServer.BASE + "/image/promo102_h.png", banner.getImageUrl(WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_LANDSCAPE));
		// firstlogin and login are sent, not kept
		assertEquals(1, promotion.getActionList().size());
		assertEquals("tutorial", promotion.getActionList().get(0).getActionCode());
		assertTrue(promotion.getCompletedList().isEmpty());
		// Sending happens after refresh has answered, so both log lines are waited for, and each
		// must carry code=0x0.
		Await.until("both actions", () -> logged("WmPromotion: Send First Login Action: [domain=TonicConnnector,code=0x0,")
				&& logged("WmPromotion: Send Login Action: [domain=TonicConnnector,code=0x0,"));

		WmPromotion cached = promotion;
		result = null;
		WmPromotion.getPromotion((r, p) -> { result = r; promotion = p; });
		Await.until("the cached promotion", () -> result != null);
		// While the cache lives, getPromotion answers with the very same object. After
		// expirePromotion it must fetch a new one.
		assertSame(cached, promotion);
		WmPromotion.expirePromotion();
		result = null;
		WmPromotion.getPromotion((r, p) -> { result = r; promotion = p; });
		Await.until("a new promotion", () -> result != null);
		assertNotSame(cached, promotion);
	}

	@Test
	public void exposesOfInstalledGamesAreSkipped() {
		// With the other game's app installed, the popup and station exposes aimed at it drop out,
		// while both banners remain.
		Host.installApp("skyforgesaga");
		PlayerActions.loginDevice();
		refresh();
		assertEquals(Arrays.asList(107L), ids(promotion.getPopupExposeList())); // 101 is a firstlogin popup
		assertTrue(promotion.getStationExposeList().isEmpty()); // 103
		assertEquals(Arrays.asList(102L, 108L), ids(promotion.getBannerExposeList())); // 108 is Skyforge's too
	}

	@Test
	public void firstLoginActionIsSentOnlyOnTheFirstLogin() {
		PlayerActions.loginDevice();
		// After two logins the refresh's login is not this player's first, so only the plain login
		// action may be sent.
		PlayerActions.loginDevice();
		refresh();
		// the login action is handed to the pool after the first-login one would be
		Await.until("the login action", () -> logged("WmPromotion: Send Login Action: [domain=TonicConnnector,code=0x0,"));
		assertFalse(logged("WmPromotion: Send First Login Action"));
	}

	@Test
	public void exposesAndClicksReachTheServer() {
		PlayerActions.loginDevice();
		refresh();
		// There is one slot per callback, and the wait needs both filled, since either may arrive
		// first.
		WmError[] logged = new WmError[2];
		WmPromotion.logExposes(promotion.getPopupExposeList(), r -> logged[0] = r);
		promotion.getPopupExposeList().get(0).sendOnClickedBI(r -> logged[1] = r);
		Await.until("the expose log and the click", () -> logged[0] != null && logged[1] != null);
		assertTrue(logged[0].isSuccess());
		assertTrue(logged[1].isSuccess());
	}

	@Test
	public void anInvalidPromotionGivesItsError() {
		PlayerActions.loginDevice();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("promoId", 104L); // shown in Skyforge Saga, not here
		data.put("exposeType", "popup");
		// This expose is built by hand from a map using the server's promoId and exposeType keys,
		// and it names a promotion that does not belong to this game.
		WmPromotionExpose other = new WmPromotionExpose(data);
		WmError[] logged = new WmError[2];
		WmPromotion.logExposes(Arrays.asList(other), r -> logged[0] = r);
		Await.until("the expose log", () -> logged[0] != null);
		other.sendOnClickedBI(r -> logged[1] = r); // after the error answer: the SDK drops the socket on one
		Await.until("the click", () -> logged[1] != null);
		// The server answers both the expose report and the click report with 404.
		assertEquals(404, logged[0].getCode());
		assertEquals(404, logged[1].getCode());
	}

	@Test
	public void closePromotionClosesTheCompletedOne() {
		SignInUser.signIn(activity, "weme", 0); // 10000001, whose completed promotion is in the server's data
		refresh();
		assertEquals(1, promotion.getCompletedList().size());
		WmPromotionCompleted completed = promotion.getCompletedList().get(0);
		assertEquals(103L, completed.getPromotionId());
		assertEquals(1735689600000L, completed.getCompleteTime());
		WmError[] closed = new WmError[2];
		completed.closePromotion(r -> closed[0] = r);
		Await.until("the close", () -> closed[0] != null);
		assertTrue(closed[0].isSuccess());
		refresh();
		// After a successful close, the refreshed list no longer holds the completed promotion,
		// and closing it a second time fails.
		assertTrue(promotion.getCompletedList().isEmpty());
		completed.closePromotion(r -> closed[1] = r);
		Await.until("the second close", () -> closed[1] != null);
		assertFalse(closed[1].isSuccess());
	}

	@Test
	public void endingPopupPromotionIsFetchedAndExpired() {
		PlayerActions.loginDevice();
		// The popup is expired first so that the fetch goes to the server rather than returning a
		// popup cached by an earlier test.
		WmPromotionEndingPopup.expireEndingPopupPromotion();
		WmPromotionEndingPopup[] popup = new WmPromotionEndingPopup[2];
		WmError[] results = new WmError[2];
		WmPromotionEndingPopup.getEndingPopupPromotion((r, p) -> { results[0] = r; popup[0] = p; });
		Await.until("the ending popup", () -> results[0] != null);
		assertTrue(results[0].isSuccess());
		assertEquals(Long.valueOf(901), popup[0].getPromotionId());
		assertEquals(WmPromotionRunType.WM_PROMOTION_RUN_MARKET, popup[0].getRunType());
		assertEquals("market://details?id=com.example.skyforge", popup[0].getMarketUrl());
		assertEquals(PlatformServer.BASE + "/image/ending_v.png", popup[0].getImageUrl(WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT));
		assertEquals(2, popup[0].getRecommendGameList().size());
		WmPromotionEndingPopup.expireEndingPopupPromotion();
		WmPromotionEndingPopup.getEndingPopupPromotion((r, p) -> { results[1] = r; popup[1] = p; });
		Await.until("the ending popup again", () -> results[1] != null);
		assertEquals(popup[0].getEndingBannerInfo(), popup[1].getEndingBannerInfo());
	}

	@Test
	public void imagesAreCachedAndSweptWithThePromotion() {
		PlayerActions.loginDevice();
		refresh();
		String url = promotion.getPopupExposeList().get(0).getImageUrl(WmPromotionDisplayOrientation.WM_PROMOTION_DISPLAY_ORIENTATION_PORTRAIT);
		// The first call downloads the image and returns the bitmap inside the ResponseData, and
		// 180 is the portrait image's width.
		ResponseData downloaded = PromotionImageCacheManager.getImageBitmap(activity, 101, url);
		assertEquals(180, ((Bitmap) downloaded.getResponse()).getWidth());
		// The same url is cached again under id 999, so one image yields two files, one per
		// promotion id.
		PromotionImageCacheManager.getImageBitmap(activity, 999, url);
		Await.until("both files", () -> PromotionImageCacheManager.loadCacheFileList(activity).size() == 2);
		// a file is listed before its writer has finished: ask again until it is read back
		Await.until("a cache hit", () -> PromotionImageCacheManager.getImageBitmap(activity, 101, url) != null
				&& logged("PromotionImageCacheManager: getImageBitmap: cache file load"));

		refresh(); // 999 is no promotion of this game: its file goes
		List<File> files = PromotionImageCacheManager.loadCacheFileList(activity);
		assertEquals(1, files.size());
		// Cache file names start with the promotion id and an underscore, so the file that is kept
		// belongs to 101.
		assertTrue(files.get(0).getName().startsWith("101_"));
	}

	@Test
	public void aBadExposeTypeFailsTheParse() {
		// The game and version are switched before login. The failed parse then leaves the
		// callback's promotion null.
		assertTrue(WmCoreTest.start("skyforge", "2.1.0").isSuccess()); // promotion 109 there has exposeType "video"
		PlayerActions.loginDevice();
		refresh();
		assertEquals(WmErrorCode.WM_ERR_PARSING_FAILURE, result.getCode());
		assertNull(promotion);
	}

	@Test
	public void aTestClientGetsAnEmptyPromotionAndNoEndingPopup() {
		// A game version ending in "-qa" gets empty expose lists and no ending popup, which is
		// reported as WM_ERR_INVALID_PROMOTION.
		assertTrue(WmCoreTest.start("atlan", "1.0.0-qa").isSuccess());
		PlayerActions.loginDevice();
		refresh();
		assertTrue(result.isSuccess());
		assertTrue(promotion.getPopupExposeList().isEmpty() && promotion.getBannerExposeList().isEmpty());
		WmError[] ending = new WmError[1];
		WmPromotionEndingPopup.getEndingPopupPromotion((r, p) -> ending[0] = r);
		Await.until("the ending popup", () -> ending[0] != null);
		assertEquals(WmErrorCode.WM_ERR_INVALID_PROMOTION, ending[0].getCode());
	}

	@Test
	public void withoutLoginThereIsNoPromotion() {
		// Once logged out, the fetch fails with an auth error instead of returning a promotion.
		PlayerActions.logout();
		refresh();
		assertEquals(WmErrorCode.WM_ERR_AUTH_FAILURE, result.getCode());
	}
}
