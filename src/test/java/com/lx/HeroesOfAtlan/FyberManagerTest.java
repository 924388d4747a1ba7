package com.lx.HeroesOfAtlan;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.lx.HeroesOfAtlan.Fyber.FyberManager;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServer;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;

/**
 * The offerwall start with and without the game's user id (AtlanStory set the activity), and
 * the coin request going to the currency server with a FyberCallback.
 */
@RunWith(RobolectricTestRunner.class)
public class FyberManagerTest {

	@Before
	public void startGame() {
		Host.startGame();
	}

	/** The coins the started session's user has earned and not yet collected (collects them). */
	private static double uncollectedCoins() {
		// -1 means no answer yet: if only the error callback runs, the asserts see -1 instead of
		// 0.
		final double[] coins = { -1 };
		SponsorPayPublisher.requestNewCoins(RuntimeEnvironment.getApplication(), new SPCurrencyServerListener() {
			public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response) {
				coins[0] = response.getDeltaOfCoins();
			}

			public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
			}
		});
		// Runs what is queued on the main looper, so an answer posted there arrives before
		// coins[0] is read.
		ShadowLooper.idleMainLooper();
		return coins[0];
	}

	/**
	 * One test: a start with the user id turns it on for every later start in the process
	 * (FyberManager keeps the flag), so the start without it must come first.
	 */
	@Test
	public void startWithoutThenWithUserIdThenRequestNewCoins() {
		FyberManager.fyberSDKStart("player-7", 0);
		SPCurrencyServer.credit(5);

		// Same user, now with 1: from here on every start in this process has the user id turned
		// on.
		FyberManager.fyberSDKStart("player-7", 1);
		// The 5 credited before this start must not still be waiting to be collected.
		assertEquals(0, uncollectedCoins(), 0);

		SPCurrencyServer.credit(5);
		FyberManager.fyberRequestNewCoins();
		// Lets the request made by fyberRequestNewCoins finish before the check below.
		ShadowLooper.idleMainLooper();
		// Nothing is left because fyberRequestNewCoins has already collected the second credit of
		// 5.
		assertEquals(0, uncollectedCoins(), 0);
	}
}
