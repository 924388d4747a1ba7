package com.lx.HeroesOfAtlan;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: runs the main looper, where the SDK posts its callbacks from its pool threads, until a
 * condition holds.
 */
public final class Await {
	private Await() {
	}

	public static void until(String what, BooleanSupplier condition) {
		// Robolectric's paused clock stands still while the looper idles: count 20 ms naps instead
		for (int naps = 0; !condition.getAsBoolean(); naps++) {
			if (naps > 1000) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
