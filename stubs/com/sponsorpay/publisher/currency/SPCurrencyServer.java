/*
 * Part of the stand-in for the SponsorPay (Fyber) ad SDK: its virtual currency server. It keeps
 * the coins each user of each app earned and not yet collected; credit() is how a run or test
 * makes the started session's user earn coins, as a finished offer would.
 */
package com.sponsorpay.publisher.currency;

import java.util.HashMap;
import java.util.Map;

public final class SPCurrencyServer {
	private static final Map<String, Double> uncollectedCoins = new HashMap<String, Double>();
	private static String session;

	private SPCurrencyServer() {
	}

	public static synchronized void startSession(String appId, String userId) {
		session = appId + "/" + userId;
	}

	/**
	 * Throws IllegalStateException when SponsorPay.start has not been called.
	 */
	public static synchronized void credit(double coins) {
		if (session == null) {
			throw new IllegalStateException("SponsorPay.start has not been called");
		}
		Double coinsNow = uncollectedCoins.get(session);
		uncollectedCoins.put(session, (coinsNow != null ? coinsNow : 0) + coins);
	}

	/**
	 * Answers with the coins earned since the last request, or an error without a started session.
	 */
	public static void requestDelta(SPCurrencyServerListener listener) {
		SPCurrencyServerSuccesfulResponse response = null;
		synchronized (SPCurrencyServer.class) {
			if (session != null) {
				Double coins = uncollectedCoins.remove(session);
				response = new SPCurrencyServerSuccesfulResponse(coins != null ? coins : 0);
			}
		}
		if (response != null) {
			listener.onSPCurrencyDeltaReceived(response);
		} else {
			listener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse());
		}
	}
}
