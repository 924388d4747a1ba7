/*
 * Stand-in for the SponsorPay (Fyber) ad SDK's SPCurrencyServerSuccesfulResponse: the coins earned
 * since the last request.
 */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerSuccesfulResponse {
	private final double deltaOfCoins;

	SPCurrencyServerSuccesfulResponse(double deltaOfCoins) {
		this.deltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return deltaOfCoins;
	}
}
