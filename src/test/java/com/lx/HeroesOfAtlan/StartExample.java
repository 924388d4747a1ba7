package com.lx.HeroesOfAtlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lx.HeroesOfAtlan.facebook.FacebookManager;
import com.valdaria.weme.WmCore;

/**
 * The program's start (README): Robolectric plays the Android host and the stand-in server the
 * platform (Host); this class plays the native game's part: it launches AtlanStory, then asks for a
 * device login as the game would, and prints what the SDK start returned and what reached the
 * native game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() {
		// Returns only once the SDK start has answered, so startResult is set when it is printed.
		Host.startGame();
		System.out.println("SDK start returned: " + Host.startResult);
		System.out.println("SDK version: " + WmCore.getSdkVersion(WmCore.getInstance().getContext())
				+ ", game id: " + WmCore.getInstance().getGameId());

		FacebookManager.deviceLogin();
		// The result reaches the native game through nativeRecvLoginDeviceResult, which
		// ShadowAtlanStory records.
		Await.until("the device login result", () -> ShadowAtlanStory.last("nativeRecvLoginDeviceResult") != null);
		// Read only after the login result, because the login is what sets the player key.
		System.out.println("player key: " + WmCore.getInstance().getPlayerKey());
	}
}
