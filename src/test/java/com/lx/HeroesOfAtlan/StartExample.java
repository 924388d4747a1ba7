package com.lx.HeroesOfAtlan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lx.HeroesOfAtlan.facebook.FacebookManager;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmLog;

import standin.PlatformServer;

/**
 * The program's start (README): Robolectric plays the Android host, the stand-in server plays the
 * platform, and this class plays the native game's part: it launches AtlanStory, then asks for a
 * device login as the game would, and prints what the SDK start returned and what reached the
 * native game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() {
		PlatformServer.start();
		final String[] started = new String[1];
		WmLog.addLoggingEventListener(new WmLog.WmLoggingEventListener() {
			@Override
			public void onLog(int level, String tag, String msg, Throwable tr) {
				if ("AtlanStory".equals(tag)) {
					started[0] = msg;
				}
			}
		});

		Robolectric.buildActivity(AtlanStory.class).setup();
		Await.until("the SDK start", () -> started[0] != null);
		System.out.println("SDK start returned: " + started[0]);
		System.out.println("SDK version: " + WmCore.getSdkVersion(WmCore.getInstance().getContext())
				+ ", game id: " + WmCore.getInstance().getGameId());

		FacebookManager.deviceLogin();
		Await.until("the device login result", () -> ShadowAtlanStory.last("nativeRecvLoginDeviceResult") != null);
		System.out.println("player key: " + WmCore.getInstance().getPlayerKey());
	}
}
