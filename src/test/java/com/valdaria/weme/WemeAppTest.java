package com.valdaria.weme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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

	private String launchedWemeUri() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("weme://execute", started.getData().getScheme() + "://" + started.getData().getHost());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return Uri.parse(started.getDataString()).getQueryParameter("uri");
	}

	@Test
	public void launchHomeOpensTheAppWithThePlayersValues() {
		Host.installApp("weme");
		PlayerActions.loginDevice();
		assertTrue(WmWemeApp.isInstalled(activity));
		assertTrue(WmWemeApp.launchHome(activity));
		// For a logged-in device player, the home URI carries gameCode, platformCode and that
		// player's key, in this order.
		assertEquals("wemeui://home?gameCode=atlan&platformCode=9&playerKey=" + WmCore.getInstance().getPlayerKey(), launchedWemeUri());
	}

	@Test
	public void launchGameHomeWithoutLoginCarriesOnlyTheGame() {
		// Logging out first leaves no player key, so only the game's values are sent.
		PlayerActions.logout();
		Host.installApp("weme");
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
