package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lx.HeroesOfAtlan.Await;
import com.lx.HeroesOfAtlan.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WemeAppTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Host.startGame().get();
	}

	/** Puts the companion app on the device: an activity that views weme:// links. */
	private void installWemeApp() {
		ComponentName app = new ComponentName("com.valdaria.weme", "com.valdaria.weme.MainActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("weme");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	private String launchedWemeUri() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("weme://execute", started.getData().getScheme() + "://" + started.getData().getHost());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Uri.parse(started.getDataString()).getQueryParameter("uri");
	}

	@Test
	public void launchHomeOpensTheAppWithThePlayersValues() {
		installWemeApp();
		PlayerActions.loginDevice();
		assertTrue(WmWemeApp.isInstalled(activity));
		assertTrue(WmWemeApp.launchHome(activity));
		assertEquals("wemeui://home?gameCode=atlan&platformCode=9&playerKey=" + WmCore.getInstance().getPlayerKey(), launchedWemeUri());
	}

	@Test
	public void launchGameHomeWithoutLoginCarriesOnlyTheGame() {
		PlayerActions.logout();
		installWemeApp();
		assertTrue(WmWemeApp.launchGameHome(activity));
		assertEquals("wemeui://game.home?gameCode=atlan&platformCode=9", launchedWemeUri());
	}

	@Test
	public void withoutTheAppNothingStartsAndTheMarketPageOpens() {
		assertFalse(WmWemeApp.isInstalled(activity));
		assertFalse(WmWemeApp.launchHome(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
		WmWemeApp.launchMarketApp(activity);
		assertEquals("market://details?id=com.valdaria.weme", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
